/*
 * Defines Leanplum variables from a list sent by JS and pushes their current values back to JS as
 * a "leanplum_variables_recieved" event. setup turns each entry into a Var through defineVariable
 * and stores it by name in a shared map. It then registers two SDK handlers, and both convert that
 * map with toWritableMap and emit the event. String variables whose name carries the "< file>"
 * marker are defined as assets, and their paths are recorded in fileTypes so getFileUri can tell
 * them apart.
 */
package com.ixsazo.hybrid.leanplum;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.leanplum.Leanplum;
import com.leanplum.Var;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.ixsazo.hybrid.utils.EventsToJs;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeanplumVariablesModule extends ReactContextBaseJavaModule {
    private static String name = "LeanplumVariables";
    /**
     * Concurrent map shared between setup, which fills it, and the change handlers, which drain
     * it.
     */
    private final Map<String, Var<?>> variables = new ConcurrentHashMap<>();
    /**
     * Records the default path of each asset variable; getFileUri returns a path found here
     * unchanged.
     */
    private final HashMap<String, FileType> fileTypes = new HashMap<>();

    public LeanplumVariablesModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return name;
    }

    @ReactMethod
    public void setup(ReadableArray variableDetails, Promise promise) {
        for (int index = 0; index < variableDetails.size(); index++) {
            ReadableMap variableDetail = variableDetails.getMap(index);
            String variableName = variableDetail.getString("name");
            // Entries whose value type defineVariable does not handle come back null and are not
            // stored.
            Var<?> variable = defineVariable(variableDetail);
            if (variable != null) {
                variables.put(variableName, variable);
            }
        }

        // Each setup call adds another pair of handlers; whichever runs first after a change
        // drains the map, so the others find it empty and return.
        Leanplum.addVariablesChangedAndNoDownloadsPendingHandler(new VariablesChangedCallback() {
            @Override
            public void variablesChanged() {
                if (variables.isEmpty()) {
                    return;
                }

                WritableMap parameters = toWritableMap(variables);
                EventsToJs.emit(getReactApplicationContext(), "leanplum_variables_recieved", parameters);

            }
        });

        Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
            @Override
            public void variablesChanged() {
                if (variables.isEmpty()) {
                    return;
                }

                WritableMap parameters = toWritableMap(variables);
                EventsToJs.emit(getReactApplicationContext(), "leanplum_variables_recieved", parameters);
            }
        });

        promise.resolve(null);
    }

    private String getFileUri(String resourcePath){
        if (fileTypes.containsKey(resourcePath)) {
            // An asset path is passed through as is; any other path, such as "/data/img.png", is
            // turned into a file URI like "file:/data/img.png".
            return resourcePath;
        }

        File file = new File(resourcePath);
        return file.toURI().toString();
    }

    private WritableMap toWritableMap(Map<String, Var<?>> variables) {
        Iterator<Map.Entry<String, Var<?>>> iterator = variables.entrySet().iterator();
        WritableMap parameters = Arguments.createMap();
        while(iterator.hasNext()) {
            Map.Entry<String, Var<?>> pair = iterator.next();
            Var<?> variable = pair.getValue();
            // Values are sorted by runtime type, and a value of any other type adds no key.
            if (variable.value() instanceof String) {
                if(variable.kind() == "file") {
                    String newValue = getFileUri(variable.fileValue());
                    parameters.putString(pair.getKey(), newValue);
                } else {
                    parameters.putString(pair.getKey(), (String) variable.value());
                }
            }

            if (variable.value() instanceof Integer) {
                parameters.putInt(pair.getKey(), (Integer) variable.value());
            }

            if (variable.value() instanceof Double) {
                parameters.putDouble(pair.getKey(), (Double) variable.value());
            }

            if (variable.value() instanceof Boolean) {
                parameters.putBoolean(pair.getKey(), (Boolean) variable.value());
            }

            if (variable.value() instanceof Map) {
                // Map values are copied into a native map and List values into a native array.
                parameters.putMap(pair.getKey(), Arguments.makeNativeMap((HashMap) variable.value()));
            }

            if (variable.value() instanceof List) {
                parameters.putArray(pair.getKey(), Arguments.fromList((List) variable.value()));
            }

            // Every entry is removed after it is written, so one emission empties the shared map;
            // later change callbacks then return early until setup defines variables again.
            iterator.remove();
        }

        return parameters;
    }

    private Var<?> defineVariable(ReadableMap variableDetail) {
        String variableName = variableDetail.getString("name");
        // The JS value's type picks the Var kind: for example, true defines a boolean, 5 defines
        // the double 5.0 and ["a"] defines a list, while null and map values return null.
        ReadableType variableType = variableDetail.getType("value");
        switch(variableType) {
            case Boolean:
                return Var.define(
                        variableName,
                        variableDetail.getBoolean("value")
                );
            case Number:
                return Var.define(
                        variableName,
                        variableDetail.getDouble("value")
                );
            case Array:
                return Var.define(
                        variableName,
                        variableDetail.getArray("value").toArrayList()
                );
            case String:
                String resourcePath = variableDetail.getString("value");

                // A name like "logo< file>" defines an asset named "logo" with the given path;
                // without the marker the name is used unchanged and a plain string variable is
                // defined.
                if (isAsset(variableName)) {
                    fileTypes.put(resourcePath, FileType.ASSET);
                    return Var.defineAsset(
                            withoutAssetMarker(variableName),
                            resourcePath
                    );
                } else {
                    return Var.define(
                            withoutAssetMarker(variableName),
                            resourcePath
                    );
                }
            default:
                return null;
        }
    }

    private enum FileType {
        ASSET
    }

    private Boolean isAsset(String name) {
        return name.contains("< file>");
    }

    private String withoutAssetMarker(String name){
        return name.replace("< file>", "");
    }

}

/*
 * Exposes the Leanplum inbox to JS as "LeanplumInbox": counts, message lists, lookup by id, and
 * marking messages read or removing them. mapForMessage converts each message into a React map,
 * and the two jsonToReact overloads copy its JSON data payload by calling each other for nested
 * objects and arrays. Methods that take a message id reject with LeanPlumInboxMessageNotFound when
 * the inbox has no such message.
 */
package com.ixsazo.hybrid.leanplum;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumInbox;
import com.leanplum.LeanplumInboxMessage;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.leanplum.internal.Util;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeanplumInboxModule extends ReactContextBaseJavaModule {

  /**
   * Error code and text shared by each id-based method when messageForId returns null.
   */
  private static final String E_MESSAGE_NOT_FOUND_ERROR = "LeanPlumInboxMessageNotFound";
  private static final String E_MESSAGE_NOT_FOUND_REASON = "Could not find a message with the given id.";

  public LeanplumInboxModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void count(Promise promise) {
    promise.resolve(Leanplum.getInbox().count());
  }

  @ReactMethod
  public void unreadCount(Promise promise) {
    promise.resolve(Leanplum.getInbox().unreadCount());
  }

  @ReactMethod
  public void allMessages(final Promise promise) {
    // The inbox is read only after the forced content update calls back; unreadMessages reads the
    // inbox as it is, without this refresh.
    Leanplum.forceContentUpdate(new VariablesChangedCallback() {
      @Override
      public void variablesChanged() {
        try {
          promise.resolve(LeanplumInboxModule.listForMessages(Leanplum.getInbox().allMessages()));
        } catch (RuntimeException exception) {
          // A RuntimeException during conversion goes to Util.handleException, and the promise is
          // then left unsettled.
          Util.handleException(exception);
        }
      }
    });
  }

  @ReactMethod
  public void unreadMessages(Promise promise) {
    promise.resolve(LeanplumInboxModule.listForMessages(Leanplum.getInbox().unreadMessages()));
  }

  @ReactMethod
  public void messageForId(String messageId, Promise promise) {
    LeanplumInboxMessage msg = Leanplum.getInbox().messageForId(messageId);
    if (msg != null) {
      promise.resolve(mapForMessage(msg));
    } else {
      promise.reject(E_MESSAGE_NOT_FOUND_ERROR, E_MESSAGE_NOT_FOUND_REASON);
    }
  }

  @ReactMethod
  public void disableImagePrefetching() {
    Leanplum.getInbox();
    LeanplumInbox.disableImagePrefetching();
  }

  @ReactMethod
  public void markMessageAsRead(String messageId, Promise promise) {
    LeanplumInboxMessage msg = Leanplum.getInbox().messageForId(messageId);
    if (msg != null) {
      msg.read();
      // Resolves with null once msg.read() returns, so JS learns only that the message existed.
      promise.resolve(null);
    } else {
      promise.reject(E_MESSAGE_NOT_FOUND_ERROR, E_MESSAGE_NOT_FOUND_REASON);
    }
  }

  @ReactMethod
  public void removeMessage(String messageId, Promise promise) {
    LeanplumInboxMessage msg = Leanplum.getInbox().messageForId(messageId);
    if (msg != null) {
      msg.remove();
      promise.resolve(null);
    } else {
      promise.reject(E_MESSAGE_NOT_FOUND_ERROR, E_MESSAGE_NOT_FOUND_REASON);
    }
  }

  // Static Helpers

  private static WritableArray listForMessages(List<LeanplumInboxMessage> messages) {
    WritableArray results = new WritableNativeArray();

    for (LeanplumInboxMessage message : messages) {
      // Null entries are skipped, so the result can be shorter than the inbox count.
      if (message == null) continue;
      results.pushMap(mapForMessage(message));
    }
    return results;
  }

  private static WritableMap mapForMessage(LeanplumInboxMessage message) {
    WritableMap result = new WritableNativeMap();

    result.putString("messageId", message.getMessageId());
    result.putString("title", message.getTitle());
    result.putString("subtitle", message.getSubtitle());
    // An absent image URL becomes an empty string instead of null, so JS always receives a string
    // for this key.
    result.putString("imageURL", message.getImageUrl() == null ? "" : String.valueOf(message.getImageUrl()));
    // If the data payload cannot be converted, the JSONException is dropped and the map simply
    // lacks a "data" key, while the other fields are still filled.
    try {
      result.putMap("data", LeanplumInboxModule.jsonToReact(message.getData()));
    } catch (JSONException exception) {

    }
    // Timestamps are sent as milliseconds since the epoch in a double, with 0 standing for an
    // absent date; for example, a message with no expiration gets expirationTimestamp 0.
    result.putDouble("deliveryTimestamp", message.getDeliveryTimestamp() == null ? 0 : message.getDeliveryTimestamp().getTime());
    result.putDouble("expirationTimestamp", message.getExpirationTimestamp() == null ? 0 : message.getExpirationTimestamp().getTime());
    result.putBoolean("isRead", message.isRead());

    return result;
  }

  public static WritableMap jsonToReact(JSONObject jsonObject) throws JSONException {
    WritableMap writableMap = new WritableNativeMap();

    // A null payload yields an empty map rather than null, so "data" is still an object on the JS
    // side.
    if (jsonObject == null){
        return writableMap;
    }

    Iterator<String> iterator = jsonObject.keys();
    while(iterator.hasNext()){
        String key = iterator.next();
        Object value = jsonObject.get(key);


        // Float, Double and Long are tested before the general Number case, so fractional values
        // keep their fraction and values past the int range, such as timestamps, are not cut.
        if (value instanceof Float || value instanceof Double || value instanceof Long) {
            writableMap.putDouble(key, jsonObject.getDouble(key));
        } else if (value instanceof Number) {
            // Any other Number, such as an Integer, is written as an int.
            writableMap.putInt(key, jsonObject.getInt(key));
        } else if (value instanceof Boolean) {
            writableMap.putBoolean(key, jsonObject.getBoolean(key));
        } else if (value instanceof String) {
            writableMap.putString(key, jsonObject.getString(key));
        } else if (value instanceof JSONObject) {
            writableMap.putMap(key, LeanplumInboxModule.jsonToReact(jsonObject.getJSONObject(key)));
        } else if (value instanceof JSONArray) {
            writableMap.putArray(key, LeanplumInboxModule.jsonToReact(jsonObject.getJSONArray(key)));
        } else if (value == JSONObject.NULL) {
            writableMap.putNull(key);
        }
    }

    return writableMap;
  }

  /**
   * Array counterpart of the map conversion, using the same type order. The two overloads recurse
   * into each other for any depth of nesting, and elements of untested types are dropped, so the
   * JS array can be shorter than the JSON one.
   */
  private static WritableArray jsonToReact(JSONArray jsonArray) throws JSONException {
    WritableArray writableArray = new WritableNativeArray();

    for(int i=0;i<jsonArray.length();i++){
        Object value = jsonArray.get(i);

        if (value instanceof Float || value instanceof Double || value instanceof Long) {
            writableArray.pushDouble(jsonArray.getDouble(i));
        } else if (value instanceof Number) {
            writableArray.pushInt(jsonArray.getInt(i));
        } else if (value instanceof Boolean) {
            writableArray.pushBoolean(jsonArray.getBoolean(i));
        } else if (value instanceof String) {
            writableArray.pushString(jsonArray.getString(i));
        } else if (value instanceof JSONObject) {
            writableArray.pushMap(LeanplumInboxModule.jsonToReact(jsonArray.getJSONObject(i)));
        } else if (value instanceof JSONArray) {
            writableArray.pushArray(LeanplumInboxModule.jsonToReact(jsonArray.getJSONArray(i)));
        } else if (value == JSONObject.NULL) {
            writableArray.pushNull();
        }
    }

    return writableArray;
  }

  @Override
  public String getName() {
    // JS reaches this module as NativeModules.LeanplumInbox.
    return "LeanplumInbox";
  }
}

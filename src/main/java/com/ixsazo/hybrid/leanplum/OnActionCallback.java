/*
 * Base for an executable action keyed by a random UUID string assigned at construction.
 */
package com.ixsazo.hybrid.leanplum;

import java.util.UUID;

public abstract class OnActionCallback {
  private String id;

  public OnActionCallback() {
    id = UUID.randomUUID().toString();
  }

  public String getId() {
    return id;
  }

  public abstract void execute();
}

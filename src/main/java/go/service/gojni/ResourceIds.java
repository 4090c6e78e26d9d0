package go.service.gojni;

/**
 * Has no members, and the private constructor means it never has instances.
 */
public final class ResourceIds {

  // Private so it cannot be instantiated.
  private ResourceIds() {
  }
}

/*
 * Unchecked error for sidecar failures that carry only a message.
 */
package online.velvotor.paper.sidecar;

public final class SidecarException extends RuntimeException {
  public SidecarException(String message) {
    super(message);
  }
}

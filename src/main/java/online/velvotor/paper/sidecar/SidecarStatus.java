/*
 * Health snapshot whose compact constructor stores an unmodifiable copy of details.
 */
package online.velvotor.paper.sidecar;

import java.util.List;

public record SidecarStatus(
    String version,
    int sessions,
    int streamPort,
    List<SidecarSessionStatus> details) {
  public SidecarStatus {
    details = List.copyOf(details);
  }
}

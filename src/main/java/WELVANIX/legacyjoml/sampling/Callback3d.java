package WELVANIX.legacyjoml.sampling;

/** Receives each generated 3D sample. */
public interface Callback3d {

  /**
   * Called once for each generated sample, with its coordinates.
   */
  void onNewSample(float x, float y, float z);
}

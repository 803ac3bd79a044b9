package WELVANIX.legacyjoml.sampling;

/** Receives each generated 2D sample. */
public interface Callback2d {

  /**
   * Called once for each generated sample, with its coordinates.
   */
  void onNewSample(float x, float y);
}

/*
 * Stand-in for the SCOP SDK's ai.scop.core.Action, which is not served by any package registry.
 * It holds only what the bridge calls: a public execute() and the narration read after it.
 */
package ai.scop.core;

/// An action the SCOP runtime continues with after an action returns it.
public abstract class Action {

  private String postNarration;

  /// Does the action's work.
  public abstract void execute();

  /// The narration that follows the action, or null when it sets none.
  public String getPostNarration() {
    return postNarration;
  }

  protected void setPostNarration(String postNarration) {
    this.postNarration = postNarration;
  }
}

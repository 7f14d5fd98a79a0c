package com.jallatix.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad network's tracking module, which is not rebuilt: it sends nothing and only
 * keeps, in order, each action pushed to it with its action id.
 */
final class JallaTixTrackModule
{
  /**
   * There is one module per process, created when the class loads.
   */
  private static final JallaTixTrackModule instance = new JallaTixTrackModule();

  final List<Integer> actionIds = new ArrayList<Integer>();
  final List<JallaTixAction> actions = new ArrayList<JallaTixAction>();

  static JallaTixTrackModule getInstance()
  {
    return instance;
  }

  synchronized void pushJallaTixAction(int actionId, JallaTixAction action)
  {
    // Both lists grow together under the lock, so entry i of each list belongs to the same push.
    this.actionIds.add(Integer.valueOf(actionId));
    this.actions.add(action);
  }
}

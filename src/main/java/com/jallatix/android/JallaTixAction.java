package com.jallatix.android;

import android.os.Bundle;

/**
 * One action for the ad network: the values sent (params) and the values answered (result).
 */
final class JallaTixAction
{
  /**
   * Both bundles are created with the action and are never replaced.
   */
  final Bundle params = new Bundle();
  final Bundle result = new Bundle();
}

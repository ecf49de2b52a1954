// Stand-in for AppLovin MAX (ad service): the reward handed to onUserRewarded.
package com.applovin.mediation;

public class MaxReward {
}

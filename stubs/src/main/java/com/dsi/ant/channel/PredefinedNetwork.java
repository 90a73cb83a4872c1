// Stand-in for the ANT Radio library: the networks whose keys the radio holds.
package com.dsi.ant.channel;

public enum PredefinedNetwork {
    PUBLIC,
    ANT_PLUS
}

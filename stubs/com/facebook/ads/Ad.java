// Stand-in for the ad SDK's Ad type (no ad network is reached here); see README.
package com.facebook.ads;

public interface Ad {
}

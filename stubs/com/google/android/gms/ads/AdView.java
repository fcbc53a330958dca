// Stand-in for the ad service's banner view (not served, and ads are not rebuilt here): only the
// type that MainActivity declares a field of.
package com.google.android.gms.ads;

public class AdView {
}

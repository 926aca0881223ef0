// Stand-in for com.amazonaws.regions.Regions (AWS SDK for Android, not served by any registry here).
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_1
}

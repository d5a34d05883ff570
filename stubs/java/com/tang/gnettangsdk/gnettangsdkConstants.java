// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// names of the engine-wide settings.
package com.tang.gnettangsdk;

public interface gnettangsdkConstants {
    String GNNETTANGCONFIG_GETRUNNINGCONFERENCESUM = "GetRunningConferenceSum";
}

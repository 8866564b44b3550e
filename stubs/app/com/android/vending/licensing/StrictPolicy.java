package com.android.vending.licensing;

/**
 * Stand-in for the License Verification Library's strict policy (allow only what the licence
 * server allows, no caching). The stand-in checker never asks it: the server always refuses.
 */
public class StrictPolicy {
}

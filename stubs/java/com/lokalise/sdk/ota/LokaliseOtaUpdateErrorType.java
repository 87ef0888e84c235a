// Stand-in for the Lokalise SDK's update error type (see Lokalise, whose updates never fail).
package com.lokalise.sdk.ota;

public enum LokaliseOtaUpdateErrorType {
}

// Plain stand-in for the ad SDK's mediation API (ad services are not rebuilt).
package com.google.ads.mediation;

public class MediationAdRequest {
}

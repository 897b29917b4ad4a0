// Stand-in for Play services' SquareCap (Play services is not on these machines).
package com.google.android.gms.maps.model;

public final class SquareCap extends Cap {
}

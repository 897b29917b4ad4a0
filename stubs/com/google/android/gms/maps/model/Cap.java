// Stand-in for Play services' Cap (Play services is not on these machines): a polyline end's shape.
package com.google.android.gms.maps.model;

public class Cap {
}

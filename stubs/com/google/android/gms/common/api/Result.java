// Stand-in for Play services' Result (Play services is not on these machines).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

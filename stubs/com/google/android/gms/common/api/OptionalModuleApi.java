// Stands in for Google Play services (see README): an API whose module is installed on demand.
package com.google.android.gms.common.api;

public interface OptionalModuleApi {}

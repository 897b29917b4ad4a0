package com.veldavel.meritcabsdriver.data;

/**
 * Body of the PUT driver call. Nothing builds or fills it, so it declares no fields.
 */
public class DeviceDetailsRequest {}

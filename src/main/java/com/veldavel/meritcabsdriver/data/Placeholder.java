package com.veldavel.meritcabsdriver.data;

/**
 * Reply body of the start_ride action. Nothing in it is read, so it declares no fields.
 */
public class Placeholder {}

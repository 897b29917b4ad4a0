package com.veldavel.meritcabsdriver.data;

/**
 * Declares no fields or methods; nothing here reads or writes trips.
 */
public class TripDatabase {}

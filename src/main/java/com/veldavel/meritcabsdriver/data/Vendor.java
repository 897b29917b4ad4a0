package com.veldavel.meritcabsdriver.data;

/**
 * The "vendor" object of a history Trip. None of its values are read, so it declares no fields.
 */
public class Vendor {}

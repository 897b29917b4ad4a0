package com.veldavel.meritcabsdriver.data;

/**
 * The "receipt" object of a history Trip. None of its values are read, so it declares no fields.
 */
public class Receipt {}

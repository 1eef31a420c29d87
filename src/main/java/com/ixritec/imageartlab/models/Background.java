package com.ixritec.imageartlab.models;

/**
 * Answer of APIInterface.getBackgrounds. Nothing calls that endpoint, so no field is known yet.
 */
public class Background {
}

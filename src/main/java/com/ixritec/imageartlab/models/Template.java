package com.ixritec.imageartlab.models;

/**
 * Answer of APIInterface.getTemplates. Nothing calls that endpoint, so no field is known yet.
 */
public class Template {
}

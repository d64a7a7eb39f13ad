/*
 * An empty class with no fields or methods.
 */
package com.telnetia.telnetia_discovery.model.handler;

public class InfoModel {
}

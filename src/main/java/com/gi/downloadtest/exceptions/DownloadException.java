/*
 * Declares an empty checked exception that carries no fields or message of its own.
 */
package com.gi.downloadtest.exceptions;

public class DownloadException extends Exception{}

package com.zerog.interfaces.service;

/**
 * The services loaded from a wizard home.
 */
public interface ServiceManager
{
}

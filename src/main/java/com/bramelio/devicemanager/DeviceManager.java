/*
 * Has only a private constructor, so no other class can instantiate it.
 */
package com.bramelio.devicemanager;

public class DeviceManager
{
  private DeviceManager()
  {
  }
}

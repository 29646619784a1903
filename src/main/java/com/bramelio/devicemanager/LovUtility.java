/*
 * Has only a private constructor, so code outside cannot create instances.
 */
package com.bramelio.devicemanager;

public class LovUtility
{
  private LovUtility()
  {
  }
}

/*
 * Callback that reports whether a toggle has become open or closed.
 */
package com.dratavia.album.main.url;

public interface ToggleListener {
      void isToggleOpen(boolean isOpen);
}

package com.dratavia.album.base;

import java.io.Serializable;

/**
 * 所有Item类的基础类.
 */
public class BaseItem implements Serializable {

}

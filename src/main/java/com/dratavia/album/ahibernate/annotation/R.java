package com.dratavia.album.ahibernate.annotation;

public class R {

}

// Stands in for the Baidu map SDK's marker image (com.baidu.mapapi.map).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}

/*
 * Enumerates picture-picker actions, each tied to a fixed int code so an action can travel as a
 * number and be rebuilt with buildAction.
 */
package com.sellelor.library.im.media;

public enum PicturePickenAction{
	
	CHOOSE_IMG(0),//选择图片
	TAKE_IMG(1),//拍照
	CHOOSE_IMG_AND_SEND(2),//选择图片并发送
	TAKE_IMG_AND_SEND(3),
	DEFAULT(100); //默认
	
	private final int intVal;
	PicturePickenAction(int value) {
		intVal=value;
	}
	
    public int getValue(){
        return intVal;
    }

    /**
     * Maps a code back to its constant. Any code other than 0–3 or 100, such as 4, yields null.
     */
    public static PicturePickenAction buildAction(int value){
    	PicturePickenAction returnAction=null;
	    switch(value){
	    	case 0:
	    		returnAction=CHOOSE_IMG;
	    		break; 
	    	case 1:
	    		returnAction=TAKE_IMG;
	    	    break; 
	    	case 2:
	    		returnAction=CHOOSE_IMG_AND_SEND;
	    	    break; 
	    	case 3:
	    		returnAction=TAKE_IMG_AND_SEND;
	    	    break; 
	    	case 100:
	    		returnAction=DEFAULT;
	    	    break; 
	    	default:
	    		break;
	    }
	    return returnAction;
    }
}

package com.valderix.thread;

/**
 * Only the type of the unused field Start.sPicture.
 */
public class SavePictures extends Thread {
}

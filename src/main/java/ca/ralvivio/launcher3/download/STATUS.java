/*
 * States of one download, set by FileDownload and checked by ResourceDownload.
 */
package ca.ralvivio.launcher3.download;

public enum STATUS {
   UNDEFINED
   ,CONNECTING
   ,DOWNLOADING
   ,COMPLETE
   ,ERROR
	,CANCEL
}

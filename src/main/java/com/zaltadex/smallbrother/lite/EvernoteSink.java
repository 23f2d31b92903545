/*
 * Sends one record to an external note-taking app. sendIntent starts a background thread, whose
 * SendRunnable reads the row by _id, builds a title, a text and an optional attachment path, and
 * starts that app's create-note activity. Every exception during the read or the launch is caught
 * and dropped, so failures, including no app handling the action, leave no trace.
 */
package com.zaltadex.smallbrother.lite;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EvernoteSink {

    Context cont;
    public EvernoteSink(Context cont){
        this.cont = cont;
    }
    /**
     * Returns at once; the query and the activity start run on the new thread.
     */
    public void sendIntent(int id){
        Thread thrd = new Thread(new SendRunnable(cont, id));
        thrd.start();
    }
    
    public class SendRunnable implements Runnable{
        Context cont;
        int id;
        /**
         * Each runnable owns its formatter, so no SimpleDateFormat instance is shared between
         * threads.
         */
        SimpleDateFormat formatter=new SimpleDateFormat();
        
        public SendRunnable(Context cont, int id){
            this.cont = cont;
            this.id = id;
            String basepattern="dd MMM yy HH:mm";
            formatter.applyPattern(basepattern);
        }
        public void run() {
            try{
                String[] values = getValues();
                if(values!=null){
                    // The action string and the QUICK_SEND extra are addressed to the receiving
                    // app; FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that may
                    // not be an Activity.
                    Intent intent = new Intent("com.evernote.action.CREATE_NEW_NOTE");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("QUICK_SEND", true);
                    intent.putExtra(Intent.EXTRA_TITLE, values[0]);
                    intent.putExtra(Intent.EXTRA_TEXT, values[1]);
                    
                    // Attached only when the path names an existing regular file, sent as a
                    // one-item EXTRA_STREAM list of file URIs.
                    if(values[2]!=null){
                        String path = values[2];
                        File img = new File(path);
                        if(img.exists() && img.isFile()){
                            ArrayList<Uri> uriList = new ArrayList<Uri>();
							uriList.add( Uri.fromFile( img ) );
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                        }
                    }
                    cont.startActivity(intent);
                }
            }
            catch(Exception e){
            }
        }
        
        /**
         * Returns {title, text, path}, where the title is the type's title resource plus the date
         * from column 3 as dd MMM yy HH:mm. The array is returned even when no row matches,
         * holding an empty title and text and a null path, so run still starts the note.
         */
        private String[] getValues(){
            String _title="";
            String msg="";
            String path=null;            
            
            ContentResolver cr = cont.getContentResolver();
            Cursor c = cr.query(DBAdapter.CONTENT_URI, null, "_id = "+this.id, null, null);
            if (c.moveToFirst()){
                int type=c.getInt(1);
                String _calldate=c.getString(3);
                _calldate=formatter.format(new Date(Long.parseLong(_calldate)));
                
                switch(type){
                case 1:{
                    _title=(cont.getResources().getString(R.string.alarm_title1)+" "+_calldate);
                    break;
                }
                case 2:{
                    _title=(cont.getResources().getString(R.string.alarm_title2)+" "+_calldate);
                    break;
                }
                case 3:{
                    _title=(cont.getResources().getString(R.string.alarm_title3)+" "+_calldate);
                    break;
                }
                case 4:{
                    _title=(cont.getResources().getString(R.string.alarm_title4)+" "+_calldate);
                    break;
                }
                case 5:{
                    _title=(cont.getResources().getString(R.string.alarm_title5)+" "+_calldate);
                    break;
                }
                case 6:{
                    _title=(cont.getResources().getString(R.string.alarm_title6)+" "+_calldate);
                    break;
                }
                case 7:{
                    _title=(cont.getResources().getString(R.string.alarm_title7)+" "+_calldate);
                    break;
                }
                case 8:{
                    _title=(cont.getResources().getString(R.string.alarm_title8)+" "+_calldate);
                    break;
                }
                default:
                    _title="";
                
                }

                // Column 8 is wrapped in line-break tags, so a stored text "hi" becomes
                // "<br/><br/>hi<br/>"; a null column leaves the text empty.
                if(!c.isNull(8))  msg+="<br/><br/>"+c.getString(8)+"<br/>";

                // Types above 4 take their path from column 5 and types 2 and 3 from column 13;
                // other types send no attachment.
                if(type>4){
                    if(!c.isNull(5)) path=c.getString(5);
                } else if(type==2 || type==3) if(!c.isNull(13)) path=c.getString(13);
            }
            c.close();
            
            String[] result = new String[] {_title, msg, path};
            
            return result;
        }
    }
}

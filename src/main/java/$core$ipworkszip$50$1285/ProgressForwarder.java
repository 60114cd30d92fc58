/*
 * Passes only progress events on to a ProgressListener, as the processed count and percent,
 * dropping the data and name; overwrite, error and per-file begin and end events are accepted and
 * ignored.
 */
package $core$ipworkszip$50$1285;

public class ProgressForwarder implements ArchiveEventListener {

    public ProgressListener listener;

    public ProgressForwarder( ProgressListener listener )
    {
        this.listener = listener;
    }

    public void fireProgress( byte[] data, String name, int processed, int percent )
    {
        // With no listener set, progress events do nothing.
        if( listener != null )
        {
            this.listener.onProgress( processed, percent );
        }
    }

    public void fireOverwrite( String [] files, boolean [] overwrites )
    {
        
    }
    
    public void fireError( String description, int errorCode, String entry )
    {

    }
 

   
    // specific actions
    public void fireBeginFile( int fileIndex )
    {

    }
    public void fireEndFile( int fileIndex )
    {

    }


}

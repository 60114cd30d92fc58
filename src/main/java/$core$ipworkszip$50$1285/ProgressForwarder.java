package $core$ipworkszip$50$1285;

public class ProgressForwarder implements ArchiveEventListener {

    public ProgressListener listener;

    public ProgressForwarder( ProgressListener listener )
    {
        this.listener = listener;
    }

    public void fireProgress( byte[] data, String message, int total, int current )
    {
        if( listener != null )
        {
            this.listener.onProgress( total, current );
        }
    }

    public void fireOverwrite( String [] files, boolean [] overwrites )
    {
        
    }
    
    public void fireError( String arc, int error_code, String error_text )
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

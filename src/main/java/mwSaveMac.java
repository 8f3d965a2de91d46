/*
 * Runs a one-shot save flow when the applet initializes: it reads its page parameters, asks the
 * user for a save path through a modal save dialog, streams the resource at the given URL into
 * that file with the supplied cookie, then sends the browser to a success or cancel page. init
 * drives the whole sequence, and showTarget depends on init having set up the shared dialog field
 * fd first. saveAttachment reports its outcome as an integer code, and only the code 1 leads to
 * the success page.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

public class mwSaveMac extends Applet
{
	/**
	 * Created once in init and reused by showTarget; if creation fails it stays null, and
	 * showTarget then returns an empty target.
	 */
	FileDialog fd;

	public void init()
	{
		System.out.println("init");

		// initialize 
		fd = null;

		// read parameters from HTML page
		System.out.println("parameters");
		String szFile = getParameter( "szFile" );
		System.out.println("[init] "+szFile);
		String szUrl = getParameter( "szUrl" );
		System.out.println("[init] "+szUrl);
		String szRed = getParameter( "szRed" );
		System.out.println("[init] "+szRed);
		String szCancel = getParameter( "szCancel" );
		System.out.println("[init] "+szCancel);
		String szCookie = getParameter( "szCookie" );
		// the cookie value is a session secret, so only its presence is logged
		System.out.println("[init] cookie " + ( szCookie == null ? "not set" : "set" ));

		// set background color
		try
		{
			// A missing or malformed bgColor makes stringToColor throw, which is swallowed so the
			// default background stays.
			setBackground( stringToColor( getParameter("bgColor") ) );
		}
		catch( Exception e )
		{
			// do nothing
		}

		// create FileDialog
		try
		{
			if( fd == null )
			{
				fd = new FileDialog( new Frame(), "Save", FileDialog.SAVE );
			}
		}
		catch( Exception e )
		{
			System.out.println( "[init] cnfe Execption: " + e.getMessage() );
		}

		// get filename from user
		System.out.println( "[init] getting target" );
		String szTarget = showTarget( szFile );
		System.out.println( "[init] target: " + szTarget );
		int iRet = 0;
		// An empty target means the dialog was cancelled or gave no usable path, so nothing is
		// downloaded and the cancel page is shown.
		if( szTarget != "" )
		{
			System.out.println( "[init] saving" );
			iRet = saveAttachment( szUrl, szTarget, szCookie );
			System.out.println( "[init] iRet: " + iRet );

			// redirect to redirect url once saved, else to the cancel url
			try
			{
				// Any result other than 1, for example -4 when the file could not be opened, sends
				// the user to the cancel page.
				URL dest = new URL( iRet == 1 ? szRed : szCancel );
				getAppletContext().showDocument( dest, "_self" );
			}
			catch( Exception e )
			{
				System.out.println( "[init] " + e.getMessage() );
			}
		}
		else
		{
			// redirect to the cancel url
			try
			{
				URL dest = new URL( szCancel );
				getAppletContext().showDocument( dest, "_self" );
			}
			catch( Exception e )
			{
				System.out.println( "[init] " + e.getMessage() );
			}
		}
	}

	public String showTarget( String filename )
	{
		System.out.println( "[showTarget] showTarget" );
	    String separator = "";
		String szFile = "";
		String szTarget = "";
		String szFileDirectory = "";
		try
		{
			fd.setFile( filename );
			fd.setVisible( true );
			// setVisible blocks until the modal dialog closes, so getFile and getDirectory below
			// read the user's choice; getFile is null on cancel.
			separator = System.getProperty( "file.separator" );

			szFile = fd.getFile();
			szFileDirectory = fd.getDirectory();
		}
		catch( Exception e )
		{
			System.out.println( "[showTarget] cnfe Execption: " + e.getMessage() );
		}

		try
		{
			// Adds a trailing separator when missing, so directory /tmp and file a.pdf give
			// /tmp/a.pdf; an empty directory makes charAt(-1) throw, which leaves the target
			// empty.
			if( szFileDirectory != null &&
				szFileDirectory.charAt( szFileDirectory.length()-1 ) != separator.charAt(0) )
			{
				szFileDirectory += separator;
			}
			if( szFile != null && szFileDirectory != null && !szFile.equals("") )
			{
				// Target is a full path
				szTarget = szFileDirectory + szFile;
			}
		}
		catch( Exception e )
		{
			// szTarget empty string
		}
		System.out.println( "[showTarget] "+szFileDirectory );
		System.out.println( "[showTarget] "+szFile );
		System.out.println( "[showTarget] "+szTarget );
 		return szTarget;
	}

	public void paint( Graphics g )
    {
    	// Draws an empty string, so the applet shows only its background color.
    	g.drawString( "", 0, 0 );
    }

	public int saveAttachment( String szUrl, String szTarget, String szCookie )
	{
		System.out.println( "[saveAttachment] saveAttachment" );

		int iRet = 0;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		System.out.println( "[saveAttachment] "+szUrl );
		System.out.println( "[saveAttachment] "+szTarget );

		// create FOS
		try
		{
			if( fos == null )
			{
				// Try to Open for writing the file
				fos = new FileOutputStream( szTarget );
			}
		}
		catch( Exception e )
		{
			System.out.println( "[saveAttachment] e Execption: " + e.getMessage() );
			// Opening the file happens before any network access; a SecurityException maps to -3
			// and every other failure here maps to -4.
			return ( e instanceof SecurityException ) ? -3 : -4;
		}

		// Codes: -1 bad URL, -2 protocol error, -3 security, -4 file not found, -5 other I/O, -6
		// anything else; the URL, protocol and file-not-found catches must precede IOException,
		// which they extend.
		try
		{
			URL url = new URL( szUrl );
			URLConnection uc = url.openConnection();

			// send cookies
			uc.setDoInput( true );
			uc.setDoOutput( true );
			uc.setUseCaches( false );
			// The cookie string from the page is sent as the Cookie request header of the
			// download.
			uc.setRequestProperty( "Cookie", szCookie );

			bis = new BufferedInputStream( uc.getInputStream() );
			BufferedOutputStream bos = new BufferedOutputStream( fos );
			int nBufSize = 2048;
			int bytesRead = 0;
			byte[] buffer = new byte[nBufSize];
			// Copies in 2048-byte chunks until read returns -1 at end of stream; closing bos
			// afterwards flushes its last buffered bytes to the file.
			while( ( bytesRead = bis.read( buffer, 0, nBufSize ) ) != -1 )
			{
				System.out.println( "[saveAttachment] bytes read: " + bytesRead );
				bos.write(buffer, 0, bytesRead );
			}
			bis.close();
			bos.close();

			// if no exceptions thrown up till now, its all sucess.
			iRet = 1;
		}
		catch( MalformedURLException e )
		{
			System.out.println( "[saveAttachment] MalformedURLException: " + e.getMessage() );
			iRet = -1;
		}
		catch( ProtocolException e )
		{
			System.out.println( "[saveAttachment] ProtocolException: " + e.getMessage() );
			iRet = -2;
		}
		catch( SecurityException e )
		{
			System.out.println( "[saveAttachment] SecurityException: " + e.getMessage() );
			iRet = -3;
		}
		catch( FileNotFoundException e )
		{
			System.out.println( "[saveAttachment] FileNotFoundException: " + e.getMessage() );
			iRet = -4;
		}
		catch( IOException e )
		{
			System.out.println( "[saveAttachment] IOException: " + e.getMessage() );
			iRet = -5;
		}
		catch( Exception e )
		{
			System.out.println( "[saveAttachment] Exception: " + e.getMessage() );
			iRet = -6;
		}
		finally
		{
			// close the streams, also when the download failed
			try
			{
				// fos is non-null here because a failed open already returned before this try.
				fos.close();
				if( bis != null )
				{
					bis.close();
				}
			}
			catch( IOException e )
			{
				// do nothing
			}
		}
		return iRet;
	}

	// turns a string into a Color class.
	private Color stringToColor( String szColorValue )
	{
		int red = 0, green = 0, blue = 0;
		String szRed = "";
		String szGreen = "";
		String szBlue = "";
		// Expects six hex digits as RRGGBB, so FF8000 gives red 255, green 128, blue 0; a shorter
		// or null value throws, which init catches.
		szRed = szColorValue.substring( 0, 2 );
		szRed = "0x"+szRed;
		red = Integer.decode(szRed);

		szGreen = szColorValue.substring( 2, 4 );
		szGreen = "0x"+szGreen;

		green = Integer.decode(szGreen);
		szBlue = szColorValue.substring( 4, 6 );
		szBlue = "0x"+szBlue;
		blue = Integer.decode(szBlue);

		return new Color( red, green, blue );
	}
}

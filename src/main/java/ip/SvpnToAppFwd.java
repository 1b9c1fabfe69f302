/*
 * Reads HTTP-framed messages from the gateway socket and hands each payload to the virtual NIC
 * through SslIfwJni.writePkt. run loops over three steps. readHttpResponseHead consumes bytes up
 * to the blank line and sets contentLength. readHttpResponseData reads exactly that many body
 * bytes into readBuffer. processSvpnData checks a 12-byte header and writes the rest.
 * contentLength is instance state passed between these steps, so they must run in this order; any
 * nonzero result ends the loop, and the finally block closes the socket on every exit.
 */
package ip;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SvpnToAppFwd implements Runnable
{
	private Logger log				= Logger.getLogger("ifw.sslvpn.esap.huawei.www");
	private DataBase db				= DataBase.getDataBase();

	private Socket sslSock			= null;
	private StringBuilder response	= null;
	private byte crlf13				= 0x0D;
	private byte crlf10				= 0x0A;
	/**
	 * Body length taken from the last header read; 0 when the header has no Content-Length.
	 */
	private int contentLength		= 0;
	
	/**
	 * Reused for every packet and cleared per message.
	 */
	private ByteBuffer writeBuffer	= ByteBuffer.allocate(DataBase.appWriteBufSize);
	private String notifyFunc;
	
	public SvpnToAppFwd(Socket sslSocket, String funcName)
	{
		sslSock = sslSocket;
		this.notifyFunc = funcName;
	}

	@Override
	public void run()
	{
		String threadName = Thread.currentThread().getName();
		// Appending the socket's text form makes this thread identifiable in logs.
		threadName +=  sslSock;
		Thread.currentThread().setName(threadName);
		
		setDefaultUncaughtExceptionHandle();

		DataInputStream in = null;
		int ret = 0;

		try
		{
			in = new DataInputStream(new BufferedInputStream(sslSock.getInputStream()));
			// Reused for each message; readHttpResponseData clears it before filling.
			ByteBuffer readBuffer = ByteBuffer.allocate(DataBase.sslReadBufSize);
			
			while(true)
			{
				ret = readHttpResponseHead(in);
				if(0 != ret)
				{
					log.log(Level.INFO, "readHttpResponseHead("+ret+")");
					break;
				}
				
				ret = readHttpResponseData(in, readBuffer);
				if(0 != ret)
				{
					log.log(Level.INFO, "readHttpResponseData("+ret+")");
					break;
				}
				
				ret = processSvpnData(readBuffer);
				if(0 != ret)
				{
					log.log(Level.INFO, "processSvpnData("+ret+")");
					break;
				}	
			}
		}
		catch (IOException e)
		{
			// An IOException, unlike the nonzero-return exits, is reported to the page as a closed
			// connection.
			log.log(Level.WARNING, "exit SvpnToAppFwd", e);
			notifyWeb(MsgCode.SSL_CONNECTION_CLOSED);
		}
		finally
		{
			try
			{
				sslSock.close();
			}
			catch (IOException e)
			{
				// closing failures are ignored
			}
		}
	}

	protected void notifyWeb(int msgCode)
	{
		// With no notify function name nothing is sent; for notifyFunc "cb" and code 7, the page
		// evaluates cb(7).
		if ((null != notifyFunc) && (!notifyFunc.isEmpty()))
		{
			String javascript = notifyFunc+"("+msgCode+")";
			db.window.eval(javascript);
		}
	}

	private int processSvpnData(ByteBuffer readBuffer)
	{
		// Flipping puts the filled buffer in read mode, with position 0 and limit equal to the
		// body length.
		readBuffer.flip();

		int version		= readBuffer.getInt();
		int msgType		= readBuffer.getInt();
		int msgLength	= readBuffer.getInt();
		if( version!= 0x00010000 )
		{
			return ErrorCode.MSG_VRESION;
		}
		if( msgType!= 0x02 )
		{
			return ErrorCode.MSG_TYPE;
		}
		// The three ints take 12 bytes, so a 1512-byte body must declare msgLength 1500.
		if( msgLength!= contentLength-12 )
		{
			return ErrorCode.MSG_LENGTH;
		}

		writeBuffer.clear();
		// Copies only the bytes after the 12-byte header.
		writeBuffer.put(readBuffer);
		
		writeBuffer.flip();
		// writeBuffer is heap-allocated, so its array starts at the payload and remaining() is the
		// payload length.
		SslIfwJni.writePkt(writeBuffer.array(), writeBuffer.remaining());
			
		return 0;
	}


	private void getContentLength(String tempStr)
	{
		String lengthHead = "Content-Length: ";
		// Matching is case-sensitive and needs exactly one space after the colon; otherwise
		// contentLength becomes 0.
		int clIndex = tempStr.indexOf(lengthHead);
		
		StringBuffer sb = new StringBuffer();
		if (clIndex != -1)
		{
			byte[] headBytes = tempStr.getBytes();
			// Collects characters up to the first CR or LF, so "Content-Length: 42\r\n" yields 42.
			for (int i = clIndex + lengthHead.length(); (headBytes[i] != crlf13) && (headBytes[i] != crlf10); i++)
			{
				sb.append((char) headBytes[i]);
			}
			contentLength = Integer.parseInt(sb.toString());
		}
		else
		{
			contentLength = 0;
		}
	}

	private int readHttpResponseHead(DataInputStream in) throws IOException
	{
		// Reading one byte at a time means no body bytes are consumed past the header.
		byte[] crlf = new byte[1];
		int crlfNum = 0;
		int rcnt = 0;
		
		response = new StringBuilder();
		while (true)
		{
            try
            {
                rcnt = in.read(crlf);
            }
            catch (SocketTimeoutException ste)
            {
                // A read timeout is where an interrupt from shutdownNow gets noticed, and
                // Thread.interrupted also clears the flag; without an interrupt the read is simply
                // retried.
                if( Thread.interrupted())
                {
                    log.log(Level.INFO, "exit SvpnToAppFwd interrupted");
					return ErrorCode.INTERRUPTED;
                }
                else
                {
                    continue;
                }
            }
			if (-1 == rcnt)
			{
				log.info("-1 == rcnt");
				return ErrorCode.CLOSED;
			}
			// The counter resets on any other byte, so four CR/LF bytes in a row, as in
			// "\r\n\r\n", end the header.
			if ((crlf[0] == crlf13) || (crlf[0] == crlf10))
			{
				crlfNum++;
			}
			else
			{
				crlfNum = 0;
			}

			response.append(new String(crlf, 0, 1));
			if (crlfNum == 4)
			{
				String tempStr = response.toString();
				getContentLength(tempStr);
				return 0;
			}
		}
	}

	private int readHttpResponseData(DataInputStream in, ByteBuffer readBuffer) throws IOException
	{
		int rcnt		= 0;
		int offset		= 0;
		int remainning	= 0;
		byte[] buffer	= null;
		
		// Allocated per message at the length the header announced.
		buffer = new byte[contentLength];
		
		readBuffer.clear();
		
		rcnt		= 0;
		offset		= 0;
		remainning	= contentLength;
		while(true)
		{
            try
            {
                // A read may return fewer bytes than asked for; offset and remainning track
                // progress until the whole body is in.
                rcnt = in.read(buffer, offset, remainning);
            }
            catch (SocketTimeoutException ste)
            {
                if( Thread.interrupted())
                {
                    log.log(Level.INFO, "exit SvpnToAppFwd-->readHttpResponseData interrupted");
					return ErrorCode.INTERRUPTED;
                }
                else
                {
                    continue;
                }
            }
			if (-1 == rcnt)
			{
				log.info("-1 == rcnt");
				return ErrorCode.CLOSED;
			}

			remainning -= rcnt;
			offset +=rcnt;
			if(0 == remainning)
			{
				readBuffer.put(buffer, 0, contentLength);
				return 0;
			}
		}
	}

	private void setDefaultUncaughtExceptionHandle()
	{
		// This replaces the JVM-wide default handler, so it applies to every thread that has no
		// handler of its own, not only this one.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				log.log(Level.SEVERE, "uncaughtException", e);
			}
		});
	}
}

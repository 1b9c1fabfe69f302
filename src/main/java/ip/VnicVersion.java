/*
 * A four-part driver version, built from a buffer or from four ints and ordered field by field.
 */
package ip;

import java.nio.ByteBuffer;

public class VnicVersion
{
	int majH	= 0;
	int majL	= 0;
	int minH	= 0;
	int minL	= 0;


	public VnicVersion(ByteBuffer verBuf)
	{
		// getChar reads two bytes, big-endian by default, as an unsigned value, so each part is 0
		// to 65535.
		majH = verBuf.getChar();
		majL = verBuf.getChar();
		minH = verBuf.getChar();
		minL = verBuf.getChar();
	}
	
	public VnicVersion(int majh, int majl, int minh, int minl)
	{
		majH = majh;
		majL = majl;
		minH = minh;
		minL = minl;
	}
	
	public int compare(VnicVersion toVer)
	{
		int iRet = 0;
		
		iRet = majH - toVer.majH;
		if(0 == iRet)
		{
			iRet = majL - toVer.majL;
		}
		else
		{
			return iRet;
		}

		if(0 == iRet)
		{
			iRet = minH - toVer.minH;
		}
		else
		{
			return iRet;
		}

		if(0 == iRet)
		{
			iRet = minL - toVer.minL;
		}
		else
		{
			return iRet;
		}

		return iRet;
	}
}

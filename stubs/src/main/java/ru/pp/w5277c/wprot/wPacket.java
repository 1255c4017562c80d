// Replacement of the outside wire-format library (ru.pp.w5277c.wprot): a protocol packet (header and body object).
package ru.pp.w5277c.wprot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;

// Header: version short, flags byte, sn short, code short; then the body object
// (or, when compressed, an int length and the deflated body bytes).
public class wPacket
{
    public static final byte FLAG_REQUEST = 0x01;
    public static final byte FLAG_COMPRESSED = 0x02;

    private short version;
    private boolean request;
    private boolean compressed = false;
    private short sn;
    private short code;
    private wObject body;
    private long parse_time = 0;

    public wPacket(short l_version, short l_sn, EProtocolCode l_code)
    {
        version = l_version;
        request = true;
        sn = l_sn;
        code = l_code.get_id();
        body = new wObject(wDict.BODY);
    }

    public wPacket(EProtocolCode l_code)
    {
        version = 0;
        request = false;
        sn = 0;
        code = l_code.get_id();
        body = new wObject(wDict.BODY);
    }

    // Reads exactly one packet from the stream (no read-ahead).
    public wPacket(InputStream l_is) throws Exception
    {
        DataInputStream dis = new DataInputStream(l_is);
        version = dis.readShort();
        long timestamp = System.currentTimeMillis();
        byte flags = dis.readByte();
        request = 0 != (flags & FLAG_REQUEST);
        compressed = 0 != (flags & FLAG_COMPRESSED);
        sn = dis.readShort();
        code = dis.readShort();
        wObject result;
        if(compressed)
        {
            byte[] data = wObject.read_bytes(dis);
            if(null == data)
            {
                throw new ParseException("no compressed body", 0);
            }
            try
            {
                result = wObject.read_item(new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data))));
            }
            catch(ZipException ex)
            {
                throw new ParseException("bad compressed body: " + ex.getMessage(), 0);
            }
        }
        else
        {
            result = wObject.read_item(dis);
        }
        if(wObject.class != result.getClass())
        {
            throw new ParseException("body is not an object", 0);
        }
        body = result;
        parse_time = System.currentTimeMillis() - timestamp;
    }

    // The whole packet goes to the stream in one write and a flush (one datagram on wnet).
    public void write(OutputStream l_os) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeShort(version);
        dos.writeByte((request ? FLAG_REQUEST : 0) | (compressed ? FLAG_COMPRESSED : 0));
        dos.writeShort(sn);
        dos.writeShort(code);
        wObject out_body = (null == body ? new wObject(wDict.BODY) : body);
        if(compressed)
        {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            DeflaterOutputStream dfos = new DeflaterOutputStream(packed);
            out_body.write(dfos);
            dfos.finish();
            wObject.write_bytes(dos, packed.toByteArray());
        }
        else
        {
            out_body.write(dos);
        }
        dos.flush();
        byte[] data = baos.toByteArray();
        synchronized(l_os)
        {
            l_os.write(data);
            l_os.flush();
        }
    }

    public short get_code()
    {
        return code;
    }

    public short get_sn()
    {
        return sn;
    }

    public void set_sn(short l_sn)
    {
        sn = l_sn;
    }

    public wObject get_body()
    {
        return body;
    }

    public void set_body(wObject l_body)
    {
        body = l_body;
    }

    public boolean is_request()
    {
        return request;
    }

    public long get_parse_time()
    {
        return parse_time;
    }

    public void compress_enable()
    {
        compressed = true;
    }

    // The argument is not used (callers pass ABSENT); unknown codes are shown as numbers.
    public String toString(EProtocolCode l_unused)
    {
        EProtocolCode pcode = EProtocolCode.fromId(code);
        String name = (pcode.get_id() == code ? pcode.name() : Integer.toString(code & 0xffff));
        return "[sn:" + (sn & 0xffff) + " code:" + name + (request ? " req" : " rep") + "]";
    }

    @Override
    public String toString()
    {
        return toString(null);
    }
}

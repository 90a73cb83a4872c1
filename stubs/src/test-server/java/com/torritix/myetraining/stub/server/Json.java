// Stand-in web service support: a small JSON reader and writer (maps, lists, strings, numbers, booleans, null).
package com.torritix.myetraining.stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json
{
    private final String text;
    private int pos;

    private Json(String text)
    {
        this.text = text;
    }

    static Object parse(String text)
    {
        Json json = new Json(text);
        json.skipSpace();
        Object value = json.readValue();
        json.skipSpace();
        if (json.pos != text.length())
        {
            throw new IllegalArgumentException("trailing text at " + json.pos);
        }
        return value;
    }

    private void skipSpace()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
        {
            pos++;
        }
    }

    private Object readValue()
    {
        skipSpace();
        char c = text.charAt(pos);
        if (c == '{')
        {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (text.charAt(pos) == '}')
            {
                pos++;
                return map;
            }
            while (true)
            {
                skipSpace();
                String name = readString();
                skipSpace();
                expect(':');
                map.put(name, readValue());
                skipSpace();
                if (text.charAt(pos) == ',')
                {
                    pos++;
                    continue;
                }
                expect('}');
                return map;
            }
        }
        if (c == '[')
        {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if (text.charAt(pos) == ']')
            {
                pos++;
                return list;
            }
            while (true)
            {
                list.add(readValue());
                skipSpace();
                if (text.charAt(pos) == ',')
                {
                    pos++;
                    continue;
                }
                expect(']');
                return list;
            }
        }
        if (c == '"')
        {
            return readString();
        }
        if (text.startsWith("true", pos))
        {
            pos += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", pos))
        {
            pos += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", pos))
        {
            pos += 4;
            return null;
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
        {
            pos++;
        }
        String number = text.substring(start, pos);
        if (number.isEmpty())
        {
            throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
        }
        if (number.contains(".") || number.contains("e") || number.contains("E"))
        {
            return Double.valueOf(number);
        }
        return Long.valueOf(number);
    }

    private void expect(char c)
    {
        if (text.charAt(pos) != c)
        {
            throw new IllegalArgumentException("expected '" + c + "' at " + pos);
        }
        pos++;
    }

    private String readString()
    {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true)
        {
            char c = text.charAt(pos++);
            if (c == '"')
            {
                return sb.toString();
            }
            if (c == '\\')
            {
                char e = text.charAt(pos++);
                switch (e)
                {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            }
            else
            {
                sb.append(c);
            }
        }
    }

    static String write(Object value)
    {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(Object value, StringBuilder sb)
    {
        if (value == null)
        {
            sb.append("null");
        }
        else if (value instanceof Map)
        {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
            {
                if (!first)
                {
                    sb.append(',');
                }
                first = false;
                writeString(e.getKey(), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        }
        else if (value instanceof List)
        {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<Object>) value)
            {
                if (!first)
                {
                    sb.append(',');
                }
                first = false;
                write(o, sb);
            }
            sb.append(']');
        }
        else if (value instanceof String)
        {
            writeString((String) value, sb);
        }
        else if (value instanceof Double || value instanceof Float)
        {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
            {
                sb.append((long) d);
            }
            else
            {
                sb.append(d);
            }
        }
        else
        {
            sb.append(value);
        }
    }

    private static void writeString(String s, StringBuilder sb)
    {
        sb.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20)
                    {
                        sb.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}

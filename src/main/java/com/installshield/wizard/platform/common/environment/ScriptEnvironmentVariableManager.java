package com.installshield.wizard.platform.common.environment;

import com.installshield.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Simple extension of GenericEnvironmentVariableManager for
 * environments that have file based mechanism for environment
 * variable management.
 */
public abstract class ScriptEnvironmentVariableManager extends GenericEnvironmentVariableManager {
    public static final String lineSeparator = System.getProperty("line.separator");
    public static final String spaceSeparator = new String(new byte[] { (byte)32 });
    
    private static final String header = " Begin INSTALLSHIELD Environment Variable Section";
    private static final String footer = " End INSTALLSHIELD Environment Variable Section";
    private static final String doNotEdit = " Do not edit this section manually.";
    
    private String scriptFile = null;
    private OrderedHashtable sectionBuffer = new OrderedHashtable(this);
    private Hashtable delimiters = new Hashtable();
    private byte[] fileBuffer = new byte[0];
    
    public ScriptEnvironmentVariableManager(String scriptFile) {
        this.scriptFile = scriptFile;
    }
    
    protected void initializeImpl() throws IOException {
        // read the file
        loadFile();
    }
    
    //-------------------------------------------------------------------------
    // abstract section
    
    /**
     * Gets the required backup file name to suit environment.
     */
    protected abstract String getBackupFileName(String parent, String file);
    
    /**
     * Creates the native environment script lines for the specified
     * variable.
     */
    protected abstract String writeVariable(String variableName, String valueWithEcho, String valueWithoutEcho);
    
    //-------------------------------------------------------------------------
    // public section
    
    protected void loadFile() throws IOException {
        // load the buffer
        RandomAccessFile ras = null;
        
        try {
			if (System.getProperty("is.debug") != null)
                System.out.println("loading " + scriptFile + " for environmental variable update");
			
            ras = new RandomAccessFile(scriptFile, "r");
            // create the buffer
            int size = (int)ras.length();
            
            // if the file is empty, we're done
            if (size == 0) {
                return;
            }
            else {
                fileBuffer = new byte[size];
            }
            
            int read = 0;
            int totalRead = 0;
            while (totalRead <= size) {
                read = ras.read(fileBuffer);
                if (read == -1)
                    break;
                totalRead += read;
            }

            // one char a byte, so that an index in the text is the offset in the file
            String fileBytes = new String(fileBuffer, "ISO-8859-1");
            
            // process the buffer
            int index = fileBytes.indexOf(header);
            
            // do nothing if there is no embedded section
            if (index >= 0) {
                // take up to the first of the header lines
                ras.seek(index);
                
                // read past the header
                ras.readLine();
                
                // read, converting into variables
                String line = ras.readLine();
                
                while (line != null) {
                    line = line.trim();
                    if (!line.equals(getCommentString() + footer)) {
                        /**
                         * NOTE: if we've strayed outside the service
                         * generated embedded section, we CAN NOT simply
                         * suck in any old env variables because MANY of them
                         * will not be suitable (PATHs for example)
                         */
                        try {
                            // the line's bytes as text in the platform's encoding
                            loadVariable(new String(line.getBytes("ISO-8859-1")));
                        }
                        catch (NoSuchElementException nse) {
                            // the file has been changed outside the boundaries
                            // that delineate the embedded section and we've
                            // caught up to it. Not much we can do aside from
                            // become invisible.
                        }
                    }
                    else {
                        break;
                    }
                    
                    line = ras.readLine();
                }
            }
        }
        finally {
            if (ras != null)
                ras.close();
        }
    }
    
    public boolean variableExists(String variableName) {
        return sectionBuffer.containsKey(variableName);
    }
    
    public void setVariable(String variableName, String variableValue) {
        sectionBuffer.put(variableName, variableValue);
	}
	
	public void appendVariable(String variableName, String variableValue, String delimiter) { 
		super.appendVariable(variableName, variableValue, delimiter);
		setDelimiterForVariable(variableName, delimiter);
	}

	public void unAppendVariable(String variableName, String variableValue, String delimiter) {
		super.unAppendVariable(variableName, variableValue, delimiter);
		setDelimiterForVariable(variableName, delimiter);
	}

	public void prependVariable(String variableName, String variableValue, String delimiter) {
		super.prependVariable(variableName, variableValue, delimiter);
		setDelimiterForVariable(variableName, delimiter);
	}

	public void unPrependVariable(String variableName, String variableValue, String delimiter) {
		super.unPrependVariable(variableName, variableValue, delimiter);
		setDelimiterForVariable(variableName, delimiter);
	}
	
	private void setDelimiterForVariable(String variableName, String delimiter) {
		if (delimiter != null && delimiter.length() > 0) {
			delimiters.put(variableName, delimiter);	
		}
		else {
			delimiters.remove(variableName);			
		}
	}
	
    public String getVariable(String variableName) {
        return (String)sectionBuffer.get(variableName);
    }
    
    public void deleteVariable(String variableName) {
        if (sectionBuffer.containsKey(variableName))
            sectionBuffer.remove(variableName);
    }
    
    public void makeUpdatePersistent() throws IOException {
        // get current environment buffer, one char a byte, so that an index is a byte offset
        String fileBytes = new String(fileBuffer, "ISO-8859-1");

        // get index of section header
        int index = fileBytes.indexOf(getCommentString() + header);
        
        // assemble new environment buffer
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        if (index >= 0) {
            // take up to the first of the header lines
            boas.write(fileBuffer, 0, index);
        }
        else {
            // environment section does not exist yet, preserve and append
            String s = new String(fileBuffer, 0, fileBuffer.length, "ISO-8859-1");
            if (s.endsWith(lineSeparator))
                boas.write(s.getBytes("ISO-8859-1"));
            else
                boas.write((s + lineSeparator).getBytes("ISO-8859-1"));
        }
        
        // drop variables whose value is nothing but their own echo reference
        removeUnmodifiers();
        // put the new section back into the first part of the preceeding buffer
        if (sectionBuffer.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(getCommentString()).append(header).append(lineSeparator);
            boas.write(buffer.toString().getBytes());
            buffer = new StringBuffer();
            buffer.append(getCommentString()).append(doNotEdit).append(lineSeparator);
            boas.write(buffer.toString().getBytes());
            boas.write(writeAllVariables().getBytes());
            buffer = new StringBuffer();
            buffer.append(getCommentString()).append(footer).append(lineSeparator);
            boas.write(buffer.toString().getBytes());
        }
        
        // append the remaining portion
        index = fileBytes.indexOf(getCommentString() + footer);
        
        if (index > 0) {
            // take from the first of the footer lines
            // the footer may be the last line, with no line separator after it
            int startFrom = Math.min(index + getCommentString().length() + footer.length() + lineSeparator.length(), fileBuffer.length);
            boas.write(fileBuffer, startFrom, fileBuffer.length - startFrom);
        }
        
        // compare values from original file -> update necessary?
        CRC32 crc = new CRC32();
        crc.update(fileBuffer);
        long originalValue = crc.getValue();
        crc.reset();
        crc.update(boas.toByteArray());
        long modified = crc.getValue();
        
        // commit change if necessary
        if (originalValue != modified) {
            // backup original first
            FileOutputStream fos = new FileOutputStream(getBackupFileName(FileUtils.getParent(scriptFile),
                FileUtils.getName(scriptFile)));
            ByteArrayOutputStream backupStream = new ByteArrayOutputStream();
            backupStream.write(fileBuffer);
            backupStream.flush();
            backupStream.close();
            backupStream.writeTo(fos);
            fos.flush();
            fos.close();
            
			if (System.getProperty("is.debug") != null)
                System.out.println("commiting environmental variable update to script file = " + scriptFile);

            // now commit buffer in memory
            fos = new FileOutputStream(scriptFile);
            boas.flush();
            boas.close();
            boas.writeTo(fos);
            fos.flush();
            fos.close();
        }        
    }

    //-------------------------------------------------------------------------
    // private section
    
    private void loadVariable(String line) {
         if (line.startsWith(getCommentString() + spaceSeparator + "var")) {
             StringTokenizer tokens = new StringTokenizer(line);
             
             // first is the comment marker
             tokens.nextToken();
             // second is the var tag
             tokens.nextToken();
             
             // third is the status of delimiter tag
             String hasDelimiter = tokens.nextToken();
             String delimiter = null;
             
             // next is the delimiter say, ":"
             if (hasDelimiter.equals("1")) {
                 delimiter = tokens.nextToken();
             }
             
             // last is the variable name and value
             String variableName = tokens.nextToken("=").trim();
             
             // store variable delimiter
             setDelimiterForVariable(variableName, delimiter);
             
             // the value is the rest of the line after the first '=', and may hold '=' itself
             if (tokens.hasMoreTokens())
                 getSectionBuffer().put(variableName, tokens.nextToken("").substring(1).trim());
             else
                 getSectionBuffer().put(variableName, new String(""));
         }
    }
    
    private void removeUnmodifiers() {
        Enumeration e = sectionBuffer.keys();
        Vector variables = new Vector();
        String variableName = null;
        String variableValue = null;
        
        while (e.hasMoreElements()) {
            variableName = (String)e.nextElement();
            variableValue = (String)sectionBuffer.get(variableName);
            
            // the value is only the variable's own echo reference
            if (getEchoCommandString(variableName).equals(variableValue))
                variables.add(variableName);
        }
        
        for (int i=0; i<variables.size(); i++)
            sectionBuffer.remove(variables.get(i));
    }
    
    protected final OrderedHashtable getSectionBuffer() {
        return sectionBuffer;
    }
    
    protected String writeAllVariables() {
        StringBuffer output = new StringBuffer();
        Enumeration e = sectionBuffer.keys();
        String variableName = null;
        String variableValue = null;
        String delimiter=null;
        
        while (e.hasMoreElements()) {
            variableName = (String)e.nextElement();
            variableValue = (String)sectionBuffer.get(variableName);
            
            if (variableName == null || variableValue == null)
                continue;
            
            output.append(getCommentString());
            output.append(" var ");
            
            delimiter = (String)delimiters.get(variableName);

            // append variable delimiter status
           	output.append(((delimiter==null || delimiter.length()==0) ? "0 " : "1 "));            	

            // append variable delimiter
            if (delimiter != null && delimiter.length() > 0) {
            	output.append(delimiter + " ");	
            }
            
            // append variable name
            output.append(variableName);
            output.append("=");
            // append variable value
            output.append(variableValue);
            output.append(lineSeparator);
            output.append(writeVariable(variableName, variableValue, getValueWithoutEcho(variableName, variableValue)));
            output.append(lineSeparator);
        }
        
        return output.toString();
    }
    
    private String getValueWithoutEcho(String variableName, String valueWithEcho) {
        String echo = getEchoCommandString(variableName);
        if (echo == null || echo.length()==0)
            return valueWithEcho;
        
        String strValue = valueWithEcho;
        String delimiter = (String)delimiters.get(variableName);
        int echoLen = echo.length();
        int index = -1;
        int length = 0;
            
        // strip off the echo command string together with its delimiter
        // if one exists. Try to find the delimiter in two passes.
        // First pass: look for the delimiter preceding the command string.
        // Second pass: look for the delimiter following the command string.
        // If neither is found, the value is left unchanged.
            
        if (delimiter == null || delimiter.length() == 0) {
            // no delimiter to worry about. Just use the echo string.
            index = valueWithEcho.indexOf(echo);
            if (index >= 0) {
                length = echoLen;
            }
        }
        else {
            int delimiterLen = delimiter.length();
            index = valueWithEcho.indexOf(delimiter+echo);
            if (index >= 0) {
                length = delimiterLen+echoLen;
            }
            else {
                index = valueWithEcho.indexOf(echo+delimiter);
                if (index >= 0) {
                    length = echoLen+delimiterLen;
                }
            }
        }
            
        // an index of >= 0 means we have found one of the possible scenarios
        if (index >= 0) {
            strValue = valueWithEcho.substring(0, index);
            strValue += valueWithEcho.substring(index + length);
        }
        return strValue;
    }
    
    // inner classes
    
    static class OrderedHashtable extends Hashtable {
        private Vector keys;
        private final ScriptEnvironmentVariableManager owner;
        
        public OrderedHashtable(ScriptEnvironmentVariableManager owner) {
            super();
            this.owner = owner;
            keys = new Vector();
        }
        
        public OrderedHashtable(ScriptEnvironmentVariableManager owner, int capacity) {
            super(capacity);
            this.owner = owner;
            keys = new Vector();
        }
        
        public OrderedHashtable(ScriptEnvironmentVariableManager owner, int capacity, float loadFactor) {
            super(capacity, loadFactor);
            this.owner = owner;
            keys = new Vector();
        }
        
        public synchronized Object getKeyAt(int position) {
            return keys.elementAt(position);
        }
        
        public synchronized Enumeration keys() {
            return keys.elements();
        }
        
        public synchronized Enumeration elements() {
            Vector data = new Vector();
            for (int i=0; i < keys.size(); i++)
                data.addElement(get(keys.elementAt(i)));
            return data.elements();
        }
        
        public synchronized Object put(Object key, Object value) {
            Object result = super.put(key, value);
            if (result == null)
                keys.addElement(key);
            return result;
        }
        
        public synchronized Object remove(Object key) {
            keys.removeElement(key);
            return super.remove(key);
        }
        
        public synchronized void clear() {
            keys.removeAllElements();
            super.clear();
        }
    }
}

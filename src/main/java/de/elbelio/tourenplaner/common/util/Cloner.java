/*
 * Deep-copies a Serializable object by writing it to an in-memory byte buffer and reading it back;
 * the buffer is kept in fields and reused across calls.
 */
package de.elbelio.tourenplaner.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Cloner {

	private ByteArrayOutputStream baos;
	private ObjectOutputStream oos;

	public Cloner() {
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T duplicate(T in) {
		try {
			if(oos==null) {
				baos=new ByteArrayOutputStream();
				oos=new ObjectOutputStream(baos);
			} else {
				baos.reset();
				// A fresh ObjectOutputStream is needed after reset because each one writes the
				// stream header that the reader expects first.
				oos=new ObjectOutputStream(baos);
			}
			oos.writeObject(in);
			ObjectInputStream ois=new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
			T ret=(T)ois.readObject();
			ois.close();
			return ret;
		} catch(IOException|ClassNotFoundException e) {
			e.printStackTrace();
			// On any serialization failure, such as a non-serializable field, the same instance is
			// returned, not a copy.
			return in;
		}
	}

}

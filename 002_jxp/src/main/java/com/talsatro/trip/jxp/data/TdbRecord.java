package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides access to TRIP Database records; from fetching, modifying
 * and deleting existing records to inserting new ones.
 * <p>
 * This class provides substantial flexibility in terms of the information
 * read from the TRIP database server, default is all fields and all components.
 * 
 * <p>
 * This class is intended to be derived from and aides applications that want to
 * provide typed access to a particular database.
 */
public class TdbRecord extends TdbMessageProvider implements DOMSink {

   /**
    * Construct an untyped record, useful to get a record when nothing is known
    * about the database.
    * @param sess the session to use.
    * @throws TdbException if arguments are wrong.
    */
   public TdbRecord(TdbSession sess) throws TdbException {
      super(sess, TdbInterfaceType.ANY);
      clear(true);
   }

   /**
    * Construct a record based on the specified database and optionally
    * construct any fields defined in the database.
    * @param sess database session to use
    * @param design database design.
    * @param create_fields defines whether fields should be created
    * @throws TdbException if arguments are wrong.
    */
   public TdbRecord(TdbSession sess, TdbDatabaseDesign design,
                    boolean create_fields)
      throws TdbException {
      super(sess, TdbInterfaceType.PHYSICAL);
      clear(true);
      readDesign(design, create_fields);
   }

   /**
    * Construct a record based on the database with the specified name
    * and optionally construct any fields defined in the database.
    * @param db_name database name
    * @param create_fields defines whether fields should be created
    * @throws TdbException if arguments are wrong.
    */
   public TdbRecord(TdbSession sess, String db_name, boolean create_fields)
      throws TdbException {
      super(sess, TdbInterfaceType.PHYSICAL);
      clear(true);
      TdbDatabaseDesign db_des = new TdbDatabaseDesign(sess);
      db_des.get(db_name);
      readDesign(db_des, create_fields);
   }

   public TdbRecord(TdbSession sess,
                    TdbControlObject dbinf,
                    boolean create_fields)
      throws TdbException {
      this(sess, dbinf.getName(), create_fields);
   }

   /////////////////////////////////////////////////////////////////////
   // TdbMessageProvider methods for derived classes

   protected String getFetchRequest() { return "FETCH_REQ"; }
   protected String getFetchResponse() { return "FETCH_RES"; }
   protected TdbFieldDesign getReadablePartNameField() { return m_pnfld; }
   protected TdbFieldDesign getReadableRecordNameField() { return m_rnfld; }
   protected TdbFieldDesign getReadableRecordNumberField() { return m_ridfld; }
   /**
    * This assigns the map reference, so both records share one template. Later additions or
    * removals through either record affect both.
    */
   protected void setWriteableTemplate(TdbRecord rec) {
      m_template = rec.m_template; }
   protected void setWriteableRank(int rank) { m_rank = rank; }
   protected void setWriteableRawRank(int rawrank) { m_rawrank = rawrank; }
   /////////////////////////////////////////////////////////////////////
   // Public methods

   /** Get name of database */
   public String getDatabaseName() { return m_database; }
   /** Set name of database */
   public void setDatabaseName(String db_name) { m_database = db_name; }
   /** Set field marked as readable record name. */
   public void setRecordNameField(TdbFieldDesign fld) { m_rnfld = fld;  }
   /** Set field marked as readable part name. */
   public void setPartNameField(TdbFieldDesign fld) { m_pnfld = fld;  }
   /** Set field marked as readable record number. */
   public void setRecordNumberField(TdbFieldDesign fld) { m_ridfld = fld;  }
   /** Get the name of the record, empty if not known.
    * Marked fields are checked for name.
    * @see #setRecordNameField(TdbFieldDesign) */
   public String getRecordName() throws TdbException {
      // Set record name reading from head field marked as readable recordname
      if (m_recname.length() == 0 && m_rnfld != null) {
         // Filled from the marked head field only while the name is still empty. After that, the
         // cached name is returned.
         TdbField rn = m_head.getField(m_rnfld.getName());
         if (rn != null) { m_recname = rn.getValue(0); }
      }
      return m_recname;
   }
   /**
    * Get the timestamp of the record or the Epoch if not known.
    * @return Returns a <code>Date</code> forming the timestamp value.
    * If the timestamp is not available the Epoch timestamp is returned.
    */
   public Date getTimeStamp() throws TdbException {
      // An empty value covers both the cleared state and a RECORD without TSTAMP.
      if (m_tstamp_ascii == null || m_tstamp_ascii.length() == 0) {
         Calendar cal = GregorianCalendar.getInstance();
         cal.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
         return cal.getTime();
      }
      return getSession().getCurrentDateform().formatTimestamp(m_tstamp_ascii);
   }
   void setTimeStamp(String tstamp_ascii) { m_tstamp_ascii = tstamp_ascii; }
   /** Set the name of the record. Marked fields are updated with the name
    * if present.
    * @see #setRecordNameField(TdbFieldDesign) */
   public void setRecordName(String recname)  throws TdbException {
      // Null is ignored, while an empty string is accepted and clears the name.
      if(null == recname) {return;}
      m_recname = recname;
      if (m_rnfld != null) {// set read back recordname
         TdbField rname = m_head.getField(m_rnfld.getName());
         if (rname == null) { rname = m_head.createField(m_rnfld); }
         if (rname.getValueCount() < 1) {
            rname.appendValue(recname);
         } else {
            rname.setValue(0, recname);
         }
      }
   }
   /** Get record number property of the record if known.
    * Marked fields are checked for number. */
   public int getRecordId() throws TdbException {
      // Set record id reading from head field marked as readable recordnumber
      if (m_recnr <= 0 && m_ridfld != null) {
         TdbField rid = m_head.getField(m_ridfld.getName());
         // Looked up only while no id above 0 is known. A non-numeric field value throws
         // NumberFormatException.
         if (rid != null) { m_recnr = Integer.parseInt(rid.getValue(0)); }
      }
      return m_recnr;
   }
   /** Set the record id of the record. Marked fields are updated with the id.
    * @see #setRecordNumberField(TdbFieldDesign) */
   public void setRecordId(int recnr) throws TdbException {
      // Stored even when 0 or below, which makes the next commit an insert.
      m_recnr = recnr;
      // set read back recordnumber /head if db contains record number field
      if (m_ridfld != null) {
         TdbField rid = m_head.getField(m_ridfld.getName());
         if (rid == null) { rid = m_head.createField(m_ridfld); }
         if (rid.getValueCount() == 0) {
            rid.appendValue(String.valueOf(recnr));
         } else {
            rid.setValue(0, String.valueOf(recnr));
         }
      }
   }
   /** Set whether to retrieve head components on fetch. */
   public void setRetrieveHead(boolean head) { m_inchead = head; }
   /** Set whether to retrieve parts components on fetch. */
   public void setRetrieveParts(boolean parts) { m_incparts = parts; }
   /** Set partnr if only one part is to be retrieved. */
   public void setPartId(int partid) { m_partnr = partid; }
   /** Get the "head" of the record */
   public TdbComponent getHead() { return m_head; }
   /** Get a list of parts currently present in the record */
   public List<TdbComponent> parts() { return m_parts; }
   /** Get a list of categories for the record currently present */
   public List<String> getCategories() { return m_categories; }
   /** Return current list of update ase calls */
   public List<TdbAseCall> updateAseList() { return m_updateAses; }
   /** Return current list of insert ase calls */
   public List<TdbAseCall> insertAseList() { return m_insertAses; }
   /** Get the rank of the record in logical rank */
   public int getRank() { return m_rank; }
   /** Get the rank of the record in raw rank */
   public int getRawRank() { return m_rawrank; }
   /** Is this an XML record? */
   public boolean isXmlRecord() { return m_bIsXmlRecord; }

   /**
    * Add a TdbFieldTemplate to the template used while fetching.
    * @param template the template to add.
    */
   public void addToTemplate(TdbFieldTemplate template) {
      // Normalizes the passed template's own name in place. Adding the same name twice replaces
      // the earlier entry.
      template.setName(template.getName().trim().toUpperCase());
      m_template.put(template.getName(), template);
   }
   /**
    * Add a field to the template used while fetching.
    * @param name the name of the field to add to the template.
    */
   public void addToTemplate(String name) {
      String check = name.trim().toUpperCase();
      m_template.put(check, new TdbFieldTemplate(check));
   }
   /**
    * Remove a field from the template used while fetching.
    * @param name name of field to remove.
    */
   public void removeFromTemplate(String name) {
      m_template.remove(name.trim().toUpperCase());
   }
   /**
    * Get iterator over current field templates.
    */
   public Iterator<TdbFieldTemplate> getFieldTemplates() {
      return m_template.values().iterator();
   }
   /**
    * Get field template by name.
    * @return the template with the specified name, null if not found.
    */
   protected TdbFieldTemplate getFieldTemplate(String name) {
      // Unlike add and remove, the name is not normalized here, so callers must pass the trimmed
      // upper-case form.
      return m_template.get(name);
   }

   /**
    * Set template markup used in output to browsers.
    */
   public void setTemplateMarkup(String before, String postfix) {
      // Affects only templates present now. Templates added afterwards get no markup.
      for(TdbFieldTemplate tmpl : m_template.values()) {
         tmpl.setBeforeHits(before);
         tmpl.setAfterHits(postfix);
      }
   }
   
   /**
    * Append a new component to the record.
    * @return the new component
    */
   public TdbComponent appendComponent() {
      TdbComponent com = new TdbComponent(this);
      // The new number is one above the highest existing part number. For example, parts 1 and 4
      // give 5, and no parts give 1.
      int pnr = 0;
      for (TdbComponent p : m_parts) {
         if (p.getId() > pnr) { pnr = p.getId(); }
      }
      pnr++;
      com.setPartNumber(pnr);
      m_parts.add(com);
      return com;
   }

   /**
    * Return the first component (or the head) with the specified part
    * nr or null.
    * @param part_nr nr of component. 0 is for the head
    * @return the component with the specified nr, null if not found.
    */
   public TdbComponent getComponent(int part_nr) {
      // Part number 0 always means the head, even if a part carries id 0.
      if (part_nr == 0) { return m_head; }
      for (TdbComponent p : m_parts) {
         if (p.getId() == part_nr) { return p; }
      }
      return null;
   }

   /**
    * Return the first component with the specified name.
    * @param partname name of component to search for
    * @return the found component or null
    */
   public TdbComponent getComponent(String partname)
      throws TdbException {
      if (partname == null || partname.length() == 0) {
         throw new TdbException(-6);
      }
      String check = partname.trim().toUpperCase();
      for (TdbComponent p : m_parts) {
         if (p.getName().trim().toUpperCase().equals(check)) { return p; }
      }
      return null;
   }

   /**
    * Delete a component (compnr cannot be 0, use clear for this nr).
    * Removes the first component encountered with the specified nr.
    * @param compnr nr of component. 0 is for the head
    */
   public void deleteComponent(int compnr) throws TdbException {
      // The head cannot be deleted; clear(false) replaces it instead.
      if (compnr == 0) {
         throw new TdbException(-6);
      }
      for (int i = 0; i < m_parts.size(); i++) {
         TdbComponent comp = m_parts.elementAt(i);
         if (comp.getId() == compnr) {
            m_parts.remove(i);
            // Remembered so the next update sends a delete for this part. Only the first match is
            // removed, and nothing happens if there is none.
            m_delparts.add(compnr);
            break;
         }
      }
   }

   /**
    * Delete a component with the specified name. Removes the first
    * component encountered with the specified name.
    * @param partname name of component to delete
    */
   public void deleteComponent(String partname) throws TdbException {
      if (partname == null || partname.length() == 0) {
         throw new TdbException(-6);
      }
      String check = partname.trim().toUpperCase();
      for (int i = 0; i < m_parts.size(); i++) {
         TdbComponent comp = m_parts.elementAt(i);
         if (comp.getName().trim().toUpperCase().equals(check)) {
            m_parts.remove(i);
            m_delparts.add(comp.getId());
            break;
         }
      }
   }

   ////////////////////////////////////////////////////////////////////
   // Operations on record

   /**
    * Fetch information from the database.
    * @throws TdbException If fetch fails
    */
   public void get() throws TdbException {
      // clear(false) keeps the database, name, id and template needed by mkGet. It discards the
      // old head, parts, deleted parts and categories, so fetched data never mixes with stale
      // data.
      clear(false);
      xmlTransaction(mkGet(TdbDataFormat.RAW), getFetchResponse(), this, this);
   }

   /**
    * Fetch information from the database.
    * @param copyfmt format to use on downloaded information
    */
   public Document get(TdbDataFormat copyfmt) throws TdbException {
      clear(false);
      docSink sink = new docSink();
      xmlTransaction(mkGet(copyfmt), getFetchResponse(), this, sink,
                     null, true);
      return sink.m_doc;
   }

   /** Write information cached to the database.
    * @throws TdbException If commit fails */
   public void commit() throws TdbException {
      getSession().validate(TdbInterfaceType.PHYSICAL);
      onBeforeCommit();
      if (m_database.length() == 0) { throw new TdbException(-6); }
      // An id of 0 or below selects insert, and anything above selects update. onBeforeCommit runs
      // before the database check, so a subclass may still set the database name there.
      if (m_recnr <= 0) {// new record
         Document req = DOMUtils.createRequest(getSession(), "INSERT_REQ");
         Element root = req.getDocumentElement();
         Element c = req.createElement("TARGET");
         c.setAttribute("BASE", m_database);
         root.appendChild(c);
         if (m_insertAses.size() > 0) {
            Element aselist = req.createElement("ASE_LIST");
            for (TdbAseCall ase : m_insertAses) {
               Element aseElement = req.createElement("ASE");
               aseElement.setAttribute("NAME", ase.getName());
               if (ase.getArgument().length() > 0) {
                  aseElement.appendChild(req.createTextNode(ase.getArgument()));
               }
               aselist.appendChild(aseElement);
            }
            root.appendChild(aselist);
         }
         root.appendChild(makeInsertRecord(req));
         onCommit(req);
         insertSink isink = new insertSink();
         xmlTransaction(req, "INSERT_RES", this, isink, this);
         isink = null;
      } else {
         Document req = DOMUtils.createRequest(getSession(), "UPDATE_REQ");
         Element root = req.getDocumentElement();
         Element d_el = req.createElement("DOMAIN");
         Element r_el = req.createElement("RECORDS");
         r_el.setAttribute("BASE", m_database);
         // The name takes precedence over the id when both are known, as in mkGet and delete.
         if (m_recname.length() > 0) {
            r_el.setAttribute("NAME", m_recname);
         } else {
            DOMUtils.setIntegerAttr(r_el, "ID", m_recnr);
         }
         d_el.appendChild(r_el);
         root.appendChild(d_el);
         root.appendChild(makeUpdateValues(req));
         if (m_updateAses.size() > 0) {
            Element aselist = req.createElement("ASE_LIST");
            for (TdbAseCall ase : m_updateAses) {
               Element aseElement = req.createElement("ASE");
               aseElement.setAttribute("NAME", ase.getName());
               if (ase.getArgument().length() > 0) {
                  aseElement.appendChild(req.createTextNode(ase.getArgument()));
               }
               aselist.appendChild(aseElement);
            }
            root.appendChild(aselist);
         }
         // onCommit is called last, so it sees and can extend the fully built request.
         onCommit(req);
         xmlTransaction(req, "UPDATE_RES", this);
      }
   }

   /** Delete the record specified from database */
   public void delete() throws TdbException {
      getSession().validate(TdbInterfaceType.PHYSICAL);
      if (m_database.length() == 0 ||
          (m_recnr <= 0 && m_recname.length() == 0)) {
         throw new TdbException(-6);
      }
      Document req = DOMUtils.createRequest(getSession(), "DELETE_REQ");
      Element root = req.getDocumentElement();
      Element d_el = req.createElement("DOMAIN");
      Element r_el = req.createElement("RECORDS");
      r_el.setAttribute("BASE", m_database);
      if (m_recname.length() > 0) {
         r_el.setAttribute("NAME", m_recname);
      } else {
         DOMUtils.setIntegerAttr(r_el, "ID", m_recnr);
      }
      d_el.appendChild(r_el);
      root.appendChild(d_el);
      xmlTransaction(req, "DELETE_RES", this);
      // clear(true) also empties the database name, id and template. Another get or commit needs
      // these to be set again first.
      clear(true);
   }

   /**
    * Reset attributes, the internal information is cleared.
    * @param full If true the record properties are cleared too,
    * otherwise only the information contained in the record is cleared.
    */
   public void clear(boolean full) {
      // Constructors call this before readDesign because a full clear replaces the template map
      // and resets the marked fields.
      if(full) {
         m_database = "";
         m_recname = "";
         m_tstamp_ascii = "";
         m_recnr = 0;
         m_inchead = true;
         m_incparts = true;
         m_template = new HashMap<>();
         // Readable names properties
         m_rnfld = null;
         m_pnfld = null;
         // by default record is not an xml record
         m_bIsXmlRecord = false;
         // new database caches, bellow are not allowed to be null
         m_updateAses = new Vector<>();
         m_insertAses = new Vector<>();
      }
      m_partnr = 0;
      // Head and lists are always recreated, never left null, and the accessors and loops rely on
      // that.
      m_head = new TdbComponent(this);
      m_parts = new Vector<>();
      m_delparts = new Vector<>();
      m_categories = new Vector<>();
   }
   /////////////////////////////////////////////////////////////////////
   // Overrides and overwritables

   // DOMSink

   private class insertSink implements DOMSink {
      public void sinkNode(org.w3c.dom.Node n, Object ob)
         throws TdbException {
         if (ob instanceof TdbRecord) {
            TdbRecord r = (TdbRecord) ob;
            if (n.getNodeName().equals("RECORD")) {
               // An id the record already holds is kept. Setting it here makes a second commit
               // send an update rather than a second insert.
               if (r.getRecordId() <= 0) {
                  r.setRecordId(DOMUtils.getIntegerAttr(n, "ID"));
                  String rn = DOMUtils.getStringAttr(n, "NAME");
                  if (null != rn) { r.setRecordName(rn); }
               }
            }
         }
      }
   }
   
   private class docSink implements DOMSink {
      public Document m_doc;
      public void sinkNode(org.w3c.dom.Node n, Object ob)  {
         // Keeps the owner document of the last node received. It stays null if the sink never
         // receives a node, so get(copyfmt) would then return null.
         m_doc = n.getOwnerDocument();
      }
   }

   /**
    * DOMSink for sinking sub nodes.
    * <p>
    * After handling, every node is
    * {@link #onSinkNode(Node, Object) sent to the distributor}.
    * @param n the xml node("FIELD", "PART" or "RECORD") with data
    * @param ob TdbComponent structure sink (in case of "PART",
    * "RECORD" (the head component) or original component.
    */
   public void sinkNode(org.w3c.dom.Node n, Object ob)
      throws TdbException {

      // A null sink object means the node belongs to the head. PART handling passes its own
      // component, so nested FIELD nodes land in that part.
      TdbComponent comp = (ob == null ? m_head : (TdbComponent) ob);
      String nn = n.getNodeName();

      if (nn.equals("RECORD")) {
         // A RECORD without ID leaves m_recnr at -1. Because commit treats any id of 0 or below as
         // new, a later commit would insert instead of update.
         m_recnr = DOMUtils.getIntegerAttr(n, "ID", -1);
         m_tstamp_ascii = DOMUtils.getStringAttr(n, "TSTAMP");
         String rn = DOMUtils.getStringAttr(n, "NAME");
         // A missing NAME gives null, which setRecordName ignores, so the name fetched earlier is
         // kept. A present name is also written into the marked record-name field of the head.
         setRecordName(rn);
         m_database = DOMUtils.getStringAttr(n, "BASE");
         m_rank = DOMUtils.getIntegerAttr(n, "RANK", 0);
         m_rawrank = DOMUtils.getIntegerAttr(n, "RAWRANK", 0);
         DOMUtils.sinkChildren(n, this, null);
      } else if (nn.equals("PART")) {
         comp = new TdbComponent(this);
         comp.setPartNumber(DOMUtils.getIntegerAttr(n,"ID", 0));
         DOMUtils.sinkChildren(n, this, comp);
         // The part name is read from the marked field only after the children are sunk, because
         // that field is filled by sinkChildren above.
         if (m_pnfld != null) {
            TdbField pn = comp.getField(m_pnfld.getName());
            if (pn != null) { comp.setPartName(pn.getValue(0)); }
         }
         m_parts.add(comp);
      } else if (nn.equals("INT___CLASS_NAMES")) {
         TdbClassNamesSink cns = new TdbClassNamesSink();
         DOMUtils.sinkChildren(n, cns, this);
      } else if (nn.equals("FIELD")) {
         String fname = DOMUtils.getStringAttr(n, "NAME");
         String ftype = DOMUtils.getStringAttr(n, "TYPE");
         int fsize = DOMUtils.getIntegerAttr(n, "SIZE", 0);
         // The class-names field is not stored as a field. Its SUB entries become categories, and
         // the record itself is passed as the sink object.
         if (fname.equals("INT___CLASS_NAMES")) {
            TdbClassNamesSink cns = new TdbClassNamesSink();
            DOMUtils.sinkChildren(n, cns, this);
         } else {
            // Only fields named in the template are built; every other FIELD node is dropped.
            // Template keys are trimmed and upper-cased, so the server's NAME must match in that
            // form. With an empty template, such as after the untyped constructor or readDesign
            // without create_fields, no field values are kept at all.
            TdbFieldTemplate tmpl = m_template.get(fname);
            if (tmpl != null) {
               TdbField fld = null;
               // TYPE is parsed as an integer, so a missing or non-numeric TYPE throws
               // NumberFormatException. Field types not listed below leave fld null, and the field
               // is skipped.
               switch(TdbFieldType.getTypeof(Integer.parseInt(ftype))) {
               case TextField:
                  fld = new TdbTextField(getSession(), tmpl, fsize);
                  break;
               case StringField:
                  fld = new TdbStringField(getSession(), tmpl, fsize);
                  break;
               case PhraseField:
                  fld = new TdbPhraseField(tmpl, fsize);
                  break;
               case DateField:
                  fld = new TdbDateField(tmpl, fsize);
                  break;
               case TimeField:
                  fld = new TdbTimeField(tmpl, fsize);
                  break;
               case NumberField:
                  fld = new TdbNumberField(tmpl, fsize);
                  break;
               case IntegerField:
                  fld = new TdbIntegerField(tmpl, fsize);
                  break;
               }
               if (fld != null) {
                  DOMUtils.sinkChildren(n, fld, null);
                  comp.setField(fname, fld);

                  // A size below 1 means the server sent none, so it is computed from the values.
                  // That is why this runs only after sinkChildren has filled the field.
                  if (fsize < 1) {
                     // Set field size after sinking the field!.
                     if (fld instanceof TdbStructuredField) {
                        ((TdbStructuredField)fld).calculateFieldSize();
                     }
                     else if (fld instanceof TdbTextField) {
                        ((TdbTextField)fld).calculateFieldSize(true);
                     }
                     else if (fld instanceof TdbStringField) {
                        ((TdbStringField)fld).calculateFieldSize();
                     }
                  }
               }
            }
         }
      }
      // Runs for every node after it has been handled, including nodes that were dropped. Its
      // result does not change the handling here.
      onSinkNode(n, ob);
   }

   private class TdbClassNamesSink implements DOMSink {
      public TdbClassNamesSink() {
      }
      public void sinkNode(org.w3c.dom.Node n, Object ob)
         throws TdbException {
         // Each SUB yields one category made of its text nodes plus the first text of each HIT, so
         // highlight markup is flattened. For example, "ab<HIT>cd</HIT>" gives "abcd".
         TdbRecord rec = (TdbRecord) ob;
         StringBuilder val = new StringBuilder();
         String nn = n.getNodeName();
         if (nn.equals("SUB")) {
            org.w3c.dom.Node child = n.getFirstChild();
            while (child != null) {
               if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE &&
                   child.getNodeName().equals("HIT")) {
                  if (child.hasChildNodes()) {
                     val.append(child.getFirstChild().getNodeValue());
                  }
               } else if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                  val.append(child.getNodeValue());
               }
               child = child.getNextSibling();
            }
            rec.m_categories.add(val.toString());
         }
      }
   }

   /** do stuff before fetch on server. */
   protected void onBeforeGet() throws TdbException { }
   /** do stuff before fetch on server. */
   protected void onGet(Document req) throws TdbException { }
   /** do stuff before commit to server. */
   protected void onBeforeCommit() throws TdbException { }
   /**
    * Do stuff before commit to server.
    * Add any elements in the transaction in this method.
    * @param req the request to add elements to.
    */
   protected void onCommit(Document req) throws TdbException { }

   /**
    * Overwrite to do stuff before nodes are distributed to children.
    * <p>
    * In principle the same interface as sinkNode(org.w3c.dom.Node n, Object ob)
    * @param n xml node with data
    * @param ob business object to apply sunk data to
    * @return <code>true</code> if it is to be distributed else <code>false</code>.
    */
   protected boolean onSinkNode(org.w3c.dom.Node n, Object ob)
      throws TdbException {
      return false;
   }

   /////////////////////////////////////////////////////////////////////
   // Private methods

   private void readDesign(TdbDatabaseDesign db_des, boolean create_fields) {
      m_database = db_des.getName();
      // With create_fields set, every design field enters the template. Without it, the template
      // stays empty unless addToTemplate is used.
      if (create_fields) {
         for (TdbFieldDesign fld : db_des.fields()) {
            addToTemplate(fld.getName());
         }
      }
      // Set readable names properties
      if (db_des.hasRecordNameField()) {
         m_rnfld = db_des.getFieldByName(db_des.getRecordNameField());
      }
      if (db_des.hasRecordNumberField()) {
         m_ridfld = db_des.getFieldByName(db_des.getRecordNumberField());
      }
      if (db_des.hasPartNameField()) {
         m_pnfld = db_des.getFieldByName(db_des.getPartNameField());
      }
      // Set xml flag
      m_bIsXmlRecord = db_des.isXmlEnabled();
   }

   /**
    * Helper function to check if partname already exists.
    * @throws TdbException if partname already exists in the record.
    */
   protected void checkPartName(String partname) throws TdbException {
      // Matching ignores case and surrounding blanks, so "Abc " and "ABC" count as the same name.
      String check = partname.trim().toUpperCase();
      for (TdbComponent p : m_parts) {
         if (p.getName().trim().toUpperCase().equals(check)) {
            throw new TdbException(-6);
         }
      }
   }

   protected static Element createFormat(Document req, TdbDataFormat copyfmt) {
      Element fm_el = req.createElement("FORMAT");
      // A format not listed here gets no TYPE attribute.
      switch (copyfmt) {
      case TFORM:
         fm_el.setAttribute("TYPE", "TFORM");
         break;
      case RAW:
         fm_el.setAttribute("TYPE", "RAW");
         break;
      case ELEMENT:
         fm_el.setAttribute("TYPE", "ELEMENT");
         break;
      }
      // Always fetch "ELEMENT" delimiters
      fm_el.setAttribute("DELIMITER", "ELEMENT");
      return fm_el;
   }

   protected Element createModel(Document req) {
      Element md_el = req.createElement("MODEL");
      // A PARTS element is sent only when retrieval differs from the default of head plus all
      // parts. Excluding parts overrides a single part number.
      if (!m_inchead || !m_incparts || m_partnr > 0) {
         Element p_el = req.createElement("PARTS");
         if (!m_inchead) { p_el.setAttribute("HEAD", "F"); }
         if (!m_incparts) { DOMUtils.setIntegerAttr(p_el, "ID", 0); }
         else if (m_partnr > 0) { DOMUtils.setIntegerAttr(p_el, "ID", m_partnr); }
         md_el.appendChild(p_el);
      }
      if (m_template.size() > 0) {
         Element f_el = req.createElement("FIELDS");
         for(TdbFieldTemplate tmpl : m_template.values()) {
            Element c = req.createElement("FIELD");
            c.setAttribute("NAME", tmpl.getName());
            // Rendition templates send their rendition type and source field instead of fetch type
            // and size hint.
            if (tmpl instanceof TdbRendition) {
               TdbRendition rend = (TdbRendition) tmpl;
               if (rend.getRenditionType().length() > 0) {
                  c.setAttribute("TYPE", rend.getRenditionType());
               }
               if (tmpl instanceof TdbHighlightRendition) {
                  TdbHighlightRendition hrend = (TdbHighlightRendition) tmpl;
                  if (hrend.getTextFieldName().length() > 0) {
                     c.setAttribute("SOURCE_FIELD", hrend.getTextFieldName());
                  }
               }
            } else {
               if (tmpl.getFetchType() == TdbFieldFetchType.Focus) {
                  c.setAttribute("FOCUS", "T");
               } else if (tmpl.getFetchType() == TdbFieldFetchType.Extract) {
                  c.setAttribute("EXTRACT", "T");
               } else if (tmpl.getFetchType() ==
                          TdbFieldFetchType.FocusOrExtract) {
                  c.setAttribute("FOCUS", "T");
                  c.setAttribute("EXTRACT", "T");
               } else if (tmpl.getFetchType() == TdbFieldFetchType.Summary) {
                  c.setAttribute("SUMMARY", "T");
               }
               if (tmpl.getSizeHint() > 0) {
                  DOMUtils.setIntegerAttr(c, "SIZE", tmpl.getSizeHint());
               }
            }
            // GET_VALUE is sent for every template, whatever its kind.
            DOMUtils.setBooleanAttr(c, "GET_VALUE", tmpl.getFieldContent());
            f_el.appendChild(c);
         }
         md_el.appendChild(f_el);
      }
      return md_el;
   }

   private Document mkGet(TdbDataFormat copyfmt) throws TdbException {
      onBeforeGet();
      // onBeforeGet runs before the check, so a subclass can still supply the database, name or
      // id. Either a name or an id above 0 is required.
      if (m_database.length() == 0 || (m_recname.length() == 0 && m_recnr <= 0)) {
         throw new TdbException(-6);
      }
      Document req = DOMUtils.createRequest(getSession(), getFetchRequest());
      Element root = req.getDocumentElement();
      Element d_el = req.createElement("DOMAIN");
      Element r_el = req.createElement("RECORDS");
      r_el.setAttribute("BASE", m_database);
      if (m_recname.length() > 0) {
         r_el.setAttribute("NAME", m_recname);
      } else {
         DOMUtils.setIntegerAttr(r_el, "ID", m_recnr);
      }
      d_el.appendChild(r_el);
      root.appendChild(d_el);
      root.appendChild(createFormat(req,copyfmt));
      root.appendChild(createModel(req));
      onGet(req);
      return req;
   }

   protected Element makeInsertRecord(Document req) throws TdbException {
      Element r_el = req.createElement("RECORD");
      if (m_recname.length() > 0) { r_el.setAttribute("NAME", m_recname);}
      for(TdbField f : m_head.fields()) {
         Element c = f.serialize(getSession(), req, false);
         if (c != null) { r_el.appendChild(c); }
      }
      for(TdbComponent comp : m_parts) {
         Element p = req.createElement("PART");
         try {
            // A part without a name, or whose name lookup throws, is sent with no NAME attribute.
            if (comp.getName().length() > 0) {
               p.setAttribute("NAME", comp.getName());
            }
         } catch (TdbException e) { }// Do nothing, part has no name
         for(TdbField f : comp.fields()) {
            Element c = f.serialize(getSession(), req, false);
            if (c != null) { p.appendChild(c); }
         }
         r_el.appendChild(p);
      }
      return r_el;
   }

   protected Element makeUpdateValues(Document req) throws TdbException {
      Element v_el = req.createElement("VALUES");
      for(TdbField f : m_head.fields()) {
         Element c = f.serialize(getSession(), req, true);
         if (c != null) { v_el.appendChild(c); }
      }
      // Deleted parts are written before the in-memory parts.
      for (Integer partnr : m_delparts) {// Deleted parts
         Element p = req.createElement("PART");
         DOMUtils.setIntegerAttr(p, "ID", partnr);
         p.setAttribute("DELETE", "T");
         v_el.appendChild(p);
      }
      for(TdbComponent comp : m_parts) {// in memory parts
         Element p = req.createElement("PART");
         try {
            // Renamed parts are addressed by the old name and carry the new one. Unnamed parts are
            // addressed by id, as are parts whose name lookup throws.
            if (comp.getOldPartName() != null) {
               p.setAttribute("NAME", comp.getOldPartName());
               p.setAttribute("NEWNAME", comp.getName());
            } else if (comp.getName().length() > 0) {
               p.setAttribute("NAME", comp.getName());
            } else {
               DOMUtils.setIntegerAttr(p, "ID", comp.getId());
            }
         } catch (TdbException e) {
            DOMUtils.setIntegerAttr(p, "ID", comp.getId());
         }
         // The part is marked for deletion yet still sent with its current fields.
         if (comp.getClearOnCommit()) { p.setAttribute("DELETE", "T"); }
         for(TdbField f : comp.fields()) {
            Element c = f.serialize(getSession(), req, true);
            if (c != null) { p.appendChild(c); }
         }
         v_el.appendChild(p);
      }
      return v_el;
   }

   private Map<String, TdbFieldTemplate> m_template;
   private Vector<TdbComponent> m_parts;
   private Vector<Integer> m_delparts;
   private TdbFieldDesign m_rnfld, m_ridfld, m_pnfld;
   private TdbComponent m_head;
   private String m_database;
   private String m_recname;
   private String m_tstamp_ascii;
   private boolean m_inchead;
   private boolean m_incparts;
   private boolean m_bIsXmlRecord;
   private int m_recnr, m_partnr, m_rank, m_rawrank;
   private Vector<String> m_categories;
   private Vector<TdbAseCall> m_insertAses;
   private Vector<TdbAseCall> m_updateAses;
}

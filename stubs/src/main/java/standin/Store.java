// Stand-in for the TRIP server: its whole state, in memory. Handler modules keep their own
// data in parts (part(Class, Supplier)); requests run one at a time under lock.
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

public class Store {
    /** A TRIP user account with its profile (USER_REQ traits). */
    public static class User implements Cloneable {
        public String name, password;
        public String real = "", company = "", address1 = "", address2 = "", phone = "", dformSeps = "", startProc = "";
        public int dform, startType;
        public boolean um, fm, sm, bypass;

        public User(String name, String password) {
            this.name = name;
            this.password = password;
        }

        /** A new user with this one's profile and user/file manager rights. */
        public User copy(String name, String password) {
            try {
                User c = (User) clone();
                c.name = name;
                c.password = password;
                c.sm = false;
                return c;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The user's date form (an id of DFORMS), the first one when the stored id is out of range. */
        public int dateForm() {
            return dform < 0 || dform >= DFORMS.length ? 0 : dform;
        }

        /** The user's date separator pair, "--" unless it has two characters. */
        public String dateSeps() {
            return dformSeps.length() != 2 ? "--" : dformSeps;
        }
    }

    /** Field types announced by SYSTEM_REQ OP=FTYPES; the codes of com.talsatro.trip.jxp.TdbFieldType. */
    public static final Map<String, Integer> FIELD_TYPES = new LinkedHashMap<>();
    /** The 17 TRIP date forms by id (0..16) as Java patterns, '-' standing for the user's separators. */
    public static final String[] DFORMS = {"yyyy-MM-dd", "yyyy-M-d", "yy-M-d", "yyyy-MMM-d", "yy-MMM-d", "MM-dd-yyyy",
        "M-d-yyyy", "M-d-yy", "MMM-d-yyyy", "MMM-d-yy", "dd-MM-yyyy", "d-M-yyyy", "d-M-yy", "d-MMM-yyyy", "d-MMM-yy",
        "yyyyMMdd", "yyMMdd"};
    /** Date forms announced by SYSTEM_REQ OP=DFORMS, in id order: id -> display pattern (e.g. DD-MON-YYYY). */
    public static final Map<Integer, String> DATE_FORMS = new LinkedHashMap<>();
    public static final String MONTHS = "JAN,FEB,MAR,APR,MAY,JUN,JUL,AUG,SEP,OCT,NOV,DEC";

    static {
        String[] ft = {"TEXT", "PHRASE", "INTEGER", "NUMBER", "DATE", "TIME", "STRING"};
        for (int i = 0; i < ft.length; i++)
            FIELD_TYPES.put(ft[i], i + 1);
        for (int i = 0; i < DFORMS.length; i++)
            DATE_FORMS.put(i, DFORMS[i].toUpperCase(Locale.ROOT).replace("MMM", "MON"));
    }

    private static volatile Store current;

    public final ReentrantLock lock = new ReentrantLock();
    /** Answer to the TRIPnet VERSION command: 8.3-1 and later switch every client feature on; below 8.2 the client encrypts with DES. */
    public volatile String kernelVersion = "8.4-0:1";
    /** Users by name (case ignored). */
    public final Map<String, User> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Views listed by SESSION_REQ OP=LIST_VIEWS: view name -> field names. */
    public final Map<String, List<String>> views = new LinkedHashMap<>();
    /** Subsystems listed by SUBSYSTEM_LIST_REQ: name -> id. */
    public final Map<String, Integer> subsystems = new LinkedHashMap<>();
    private final Map<Class<?>, Object> parts = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    /** A store with one system manager (when a password is given), filled by every Module.init. */
    public Store(String managerName, String managerPassword) {
        if (managerName != null && managerPassword != null) {
            User u = new User(managerName, managerPassword);
            u.um = u.fm = u.sm = true;
            users.put(u.name, u);
        }
        Handlers.init(this);
        current = this;
    }

    /** The store of the last server started in this JVM, or a new one (-Dstandin.user, -Dstandin.password). */
    public static synchronized Store local() {
        if (current == null)
            new Store(System.getProperty("standin.user", "SYSTEM"), System.getProperty("standin.password"));
        return current;
    }

    /** The part of the state kept by one module, created by make on first use. */
    public synchronized <T> T part(Class<T> type, Supplier<T> make) {
        return type.cast(parts.computeIfAbsent(type, k -> make.get()));
    }

    /** A new unique number (session ids and the like). */
    public int nextId() {
        return ids.incrementAndGet();
    }
}

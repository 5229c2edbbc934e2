/*
 * Stand-in for the database's native direct-path library olh19 (libolh19.so), which cannot be had:
 * the ten JNI methods of oracle.hadoop.loader.lib.output.OCIOutputFormat over the stand-in
 * database directory (Java system property standin.db.dir, else env STANDIN_DB_DIR) that the JDBC
 * stand-in (stubs/src/main/java/standin/db) uses: users.properties (USER=password), one
 * <OWNER>.<TABLE>.xml document per table, rows appended at commit to <OWNER>.<TABLE>.rows as
 * "<partition clause>\tCOL=HEX..." lines (NULL as "COL="). One session per JVM, as the Java side
 * expects. Calls return 0 (OCI_SUCCESS) or -1 with OCIErrorCode / OCIErrorMsg set; an insert that
 * rejects rows (a NULL in a NOT NULL column) returns 1 (OCI_SUCCESS_WITH_INFO) with ORA-01400.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libolh19.so olh19.c
 */
#include <jni.h>
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>

#define FN(name) JNICALL Java_oracle_hadoop_loader_lib_output_OCIOutputFormat_##name

typedef struct { char *name; unsigned char *data; jshort *lens; int rows, cap, notnull; } column;

static struct
{
  int on;                        /* logged on */
  char dir[4096], user[256];
  char owner[256], table[256];   /* load table, set by OCISetLoadTable */
  int composite, ncols, batch;
  column *cols;
  char *notnull;                 /* the table's NOT NULL columns, as "\tNAME\t...\t" */
  char part[4096];               /* partition clause of the prepared direct path */
  char *pend; size_t plen, pcap; /* rows loaded, not committed */
} S;

static jint fail(JNIEnv *env, jclass cls, int code, const char *fmt, ...)
{
  char msg[1024];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "OCIErrorCode", "I"), code);
  (*env)->SetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "OCIErrorMsg", "Ljava/lang/String;"),
                               (*env)->NewStringUTF(env, msg));
  return -1;
}

#define NOT_CONNECTED(env, cls) fail(env, cls, 3114, "ORA-03114: not connected to the database")

/* Copies a Java string into buf ("" for null). */
static char *jstr(JNIEnv *env, jstring s, char *buf, size_t n)
{
  const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
  snprintf(buf, n, "%s", c ? c : "");
  if (c)
    (*env)->ReleaseStringUTFChars(env, s, c);
  return buf;
}

/* A double-quoted name as written, an unquoted one upper-cased, as the JDBC stand-in does. */
static char *sqlname(char *s)
{
  size_t n = strlen(s);
  if (n > 1 && s[0] == '"' && s[n - 1] == '"')
  {
    memmove(s, s + 1, n - 2);
    s[n - 2] = 0;
  }
  else
    for (char *p = s; *p; p++)
      *p = toupper((unsigned char)*p);
  return s;
}

/* Forgets the load table: its columns, their batch and the prepared partition. */
static void free_table(void)
{
  for (int i = 0; i < S.ncols; i++)
  {
    free(S.cols[i].name);
    free(S.cols[i].data);
    free(S.cols[i].lens);
  }
  free(S.cols);
  free(S.notnull);
  S.cols = NULL;
  S.notnull = NULL;
  S.ncols = 0;
  S.part[0] = 0;
}

static void drop_session(void)
{
  free_table();
  free(S.pend);
  memset(&S, 0, sizeof S);
}

static void pend(const char *s, size_t n)
{
  if (S.plen + n + 1 > S.pcap)
  {
    S.pcap = (S.plen + n + 1) * 2;
    S.pend = realloc(S.pend, S.pcap);
  }
  memcpy(S.pend + S.plen, s, n);
  S.plen += n;
}

JNIEXPORT jint FN(OCILogon)(JNIEnv *env, jclass cls, jstring juser, jstring jpwd, jstring jconnect, jstring jtns)
{
  char user[256], pwd[256], line[1024], dir[4096], path[4096 + 20];
  (void)jconnect; (void)jtns;    /* the stand-in has no listener: the directory is the database */
  drop_session();
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  jstr(env, (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "standin.db.dir")), dir, sizeof dir);
  if (!*dir && getenv("STANDIN_DB_DIR"))
    snprintf(dir, sizeof dir, "%s", getenv("STANDIN_DB_DIR"));
  struct stat st;
  if (!*dir || stat(dir, &st) != 0 || !S_ISDIR(st.st_mode))
    return fail(env, cls, -1, "stand-in database: no data directory (set STANDIN_DB_DIR or -Dstandin.db.dir): %s", dir);
  sqlname(jstr(env, juser, user, sizeof user));
  jstr(env, jpwd, pwd, sizeof pwd);
  int ok = 0;
  snprintf(path, sizeof path, "%s/users.properties", dir);
  FILE *f = fopen(path, "r");
  while (*user && f && !ok && fgets(line, sizeof line, f))
  {
    char *k = line, *v;
    line[strcspn(line, "\r\n")] = 0;
    while (isspace((unsigned char)*k))
      k++;
    if (*k == '#' || *k == '!' || !(v = strpbrk(k, "=:")))
      continue;
    for (char *e = v; e > k && isspace((unsigned char)e[-1]); )
      *--e = 0;
    for (*v++ = 0; isspace((unsigned char)*v); )
      v++;
    ok = !strcmp(k, user) && !strcmp(v, pwd);
  }
  if (f)
    fclose(f);
  if (!ok)
    return fail(env, cls, 1017, "ORA-01017: invalid username/password; logon denied");
  S.on = 1;
  strcpy(S.dir, dir);
  strcpy(S.user, user);
  return 0;
}

/* Appends the pending rows to the load table's row file. */
static jint commit(JNIEnv *env, jclass cls)
{
  char path[4096 + 520];
  if (S.plen == 0)
    return 0;
  snprintf(path, sizeof path, "%s/%s.%s.rows", S.dir, S.owner, S.table);
  FILE *f = fopen(path, "a");
  if (!f)
    return fail(env, cls, -1, "stand-in database: cannot write %s", path);
  flock(fileno(f), LOCK_EX);     /* whole transactions, whatever else appends */
  size_t w = fwrite(S.pend, 1, S.plen, f);
  if (fclose(f) != 0 || w != S.plen)
    return fail(env, cls, -1, "stand-in database: cannot write %s", path);
  S.plen = 0;
  return 0;
}

JNIEXPORT jint FN(OCILogoff)(JNIEnv *env, jclass cls, jbyte abort)
{
  /* No session (e.g. after a failed logon): nothing to do, the last error stays. A logoff commits
     what the session left pending, as the database (and the JDBC stand-in) does; abort drops it. */
  jint rc = (S.on && !abort) ? commit(env, cls) : 0;
  drop_session();
  return rc;
}

JNIEXPORT jint FN(OCIExecute)(JNIEnv *env, jclass cls, jstring jsql)
{
  static const char *words[] = { "alter", "session", "set", "time_zone", "=", "'" };
  char sql[1024];
  if (!S.on)
    return NOT_CONNECTED(env, cls);
  const char *p = jstr(env, jsql, sql, sizeof sql);
  for (size_t i = 0; p && i < sizeof words / sizeof *words; i++)
  {
    while (isspace((unsigned char)*p))
      p++;
    p = strncasecmp(p, words[i], strlen(words[i])) ? NULL : p + strlen(words[i]);
  }
  size_t n = p ? strspn(p, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_/+-:") : 0;
  if (!n || p[n] != '\'' || p[n + 1 + strspn(p + n + 1, " \t\r\n")])
    return fail(env, cls, 900, "stand-in database: unsupported SQL: %s", sql);
  return 0;                      /* the session time zone changes nothing that is stored */
}

JNIEXPORT jint FN(OCISetLoadTable)(JNIEnv *env, jclass cls, jstring jowner, jstring jtable, jint ncols, jint batch)
{
  char owner[256], table[256], path[4096 + 520];
  if (!S.on)
    return NOT_CONNECTED(env, cls);
  sqlname(jstr(env, jowner, owner, sizeof owner));
  sqlname(jstr(env, jtable, table, sizeof table));
  if (S.plen && (strcmp(owner, S.owner) || strcmp(table, S.table)))
    return fail(env, cls, -1, "stand-in direct path: rows of %s.%s are not committed", S.owner, S.table);
  if (ncols < 1 || batch < 1)
    return fail(env, cls, -1, "stand-in direct path: %d columns, %d rows a batch", ncols, batch);
  snprintf(path, sizeof path, "%s/%s.%s.xml", S.dir, owner, table);
  FILE *f = fopen(path, "r");
  if (!f)
    return fail(env, cls, 942, "ORA-00942: table or view does not exist");
  /* Composite partitioning is the low byte of PARTOBJ/SPARE2, as the loader's metadata reads it. */
  fseek(f, 0, SEEK_END);
  long size = ftell(f);
  char *doc = malloc(size + 1);
  size_t n = (size > 0 && fseek(f, 0, SEEK_SET) == 0) ? fread(doc, 1, size, f) : 0;
  fclose(f);
  doc[n] = 0;
  char *po = strstr(doc, "<PARTOBJ>"), *sp = po ? strstr(po, "<SPARE2>") : NULL;
  int composite = sp && (strtoll(sp + 8, NULL, 10) & 0xFF) != 0;
  /* The NAME and NOT_NULL of each COL_LIST_ITEM of the (last) TABLE_T, as the JDBC stand-in reads them. */
  char *t = doc, *notnull = malloc(n + 2);
  size_t nl = 1;
  strcpy(notnull, "\t");
  while ((po = strstr(t + 1, "<TABLE_T>")))
    t = po;
  for (char *it = strstr(t, "<COL_LIST_ITEM>"); it; it = strstr(it + 1, "<COL_LIST_ITEM>"))
  {
    char *end = strstr(it, "</COL_LIST_ITEM>"), *nm = strstr(it, "<NAME>"), *nn = strstr(it, "<NOT_NULL>");
    if (!end || !nm || !nn || nm > end || nn > end || strtol(nn + 10, NULL, 10) == 0)
      continue;
    nm += 6 + strspn(nm + 6, " \t\r\n");
    size_t k = strcspn(nm, "< \t\r\n");
    memcpy(notnull + nl, nm, k);
    nl += k;
    strcpy(notnull + nl++, "\t");
  }
  free(doc);
  free_table();
  S.notnull = notnull;
  strcpy(S.owner, owner);
  strcpy(S.table, table);
  S.composite = composite;
  S.ncols = ncols;
  S.batch = batch;
  S.cols = calloc(ncols, sizeof *S.cols);
  return 0;
}

JNIEXPORT jint FN(OCISetLoadColumn)(JNIEnv *env, jclass cls, jint idx, jstring jname, jint sqlt, jint bindLen,
                                    jint csid, jint csform, jint scale)
{
  char name[256];
  (void)sqlt; (void)csid; (void)csform; (void)scale;   /* the row file keeps the bytes as bound */
  if (!S.on)
    return NOT_CONNECTED(env, cls);
  if (idx < 0 || idx >= S.ncols || bindLen < 0)
    return fail(env, cls, -1, "stand-in direct path: column %d of %d, length %d", idx, S.ncols, bindLen);
  free(S.cols[idx].name);
  S.cols[idx].name = strdup(sqlname(jstr(env, jname, name, sizeof name)));
  snprintf(name, sizeof name, "\t%s\t", S.cols[idx].name);
  S.cols[idx].notnull = strstr(S.notnull, name) != NULL;
  return 0;
}

JNIEXPORT jint FN(OCIPrepareDirectPath)(JNIEnv *env, jclass cls, jstring jpart, jbyte interval, jbyte parallel,
                                        jint bufsize, jint initExtent, jint nextExtent)
{
  char part[4000];
  (void)parallel; (void)bufsize; (void)initExtent; (void)nextExtent;  /* storage: nothing to keep */
  if (!S.on)
    return NOT_CONNECTED(env, cls);
  for (int i = 0; i < S.ncols; i++)
    if (!S.cols[i].name)
      return fail(env, cls, -1, "stand-in direct path: column %d not set", i);
  if (!S.ncols)
    return fail(env, cls, -1, "stand-in direct path: no load table");
  jstr(env, jpart, part, sizeof part);
  /* The clause the JDBC output names the same partition with: a name, or the interval key values. */
  const char *kind = (interval & 2) || (!interval && S.composite) ? "SUBPARTITION" : "PARTITION";
  if (!*part)
    S.part[0] = 0;
  else
    snprintf(S.part, sizeof S.part, "%s %s(%s)", kind, interval ? "FOR " : "", part);
  return 0;
}

JNIEXPORT jint FN(OCIPrepareColumnData)(JNIEnv *env, jclass cls, jint idx, jint rows, jbyteArray jdata,
                                        jshortArray jlens, jint used)
{
  if (!S.on)
    return NOT_CONNECTED(env, cls);
  if (idx < 0 || idx >= S.ncols || rows < 0 || rows > S.batch || used < 0
      || (*env)->GetArrayLength(env, jlens) < rows || (*env)->GetArrayLength(env, jdata) < used)
    return fail(env, cls, -1, "stand-in direct path: column %d, %d rows, %d bytes", idx, rows, used);
  column *c = &S.cols[idx];
  if (!c->lens)
    c->lens = malloc(S.batch * sizeof *c->lens);
  if (c->cap < used)
  {
    c->data = realloc(c->data, used);
    c->cap = used;
  }
  if (used)
    (*env)->GetByteArrayRegion(env, jdata, 0, used, (jbyte *)c->data);
  (*env)->GetShortArrayRegion(env, jlens, 0, rows, c->lens);
  long sum = 0;
  for (int r = 0; r < rows; r++)
    sum += c->lens[r] < 0 ? used + 1 : c->lens[r];
  if (sum > used)
    return fail(env, cls, -1, "stand-in direct path: column %d lengths exceed %d bytes", idx, used);
  c->rows = rows;
  return 0;
}

JNIEXPORT jint FN(OCIExecuteDirectPathInsert)(JNIEnv *env, jclass cls, jint rows, jintArray jloaded,
                                              jintArray jerrors)
{
  static const char hex[] = "0123456789ABCDEF";
  if (!S.on)
    return NOT_CONNECTED(env, cls);
  for (int i = 0; i < S.ncols; i++)
    if (S.cols[i].rows != rows || !S.cols[i].name)
      return fail(env, cls, -1, "stand-in direct path: column %d holds %d rows, not %d", i, S.cols[i].rows, rows);
  jint n = (*env)->GetArrayLength(env, jerrors), loaded = 0, *err;
  if (n < rows)
    return fail(env, cls, -1, "stand-in direct path: error array shorter than %d rows", rows);
  err = calloc(n, sizeof *err);
  const char *nullcol = NULL;
  size_t *off = calloc(S.ncols, sizeof *off);
  for (int r = 0; r < rows; r++)
  {
    /* A row with a NULL (zero-length) value in a NOT NULL column is rejected; the others load. */
    for (int i = 0; i < S.ncols && !err[r]; i++)
      if (S.cols[i].notnull && S.cols[i].lens[r] == 0)
        err[r] = 1400, nullcol = nullcol ? nullcol : S.cols[i].name;
    if (err[r])
    {
      for (int i = 0; i < S.ncols; i++)
        off[i] += S.cols[i].lens[r];
      continue;
    }
    loaded++;
    pend(S.part, strlen(S.part));
    for (int i = 0; i < S.ncols; i++)
    {
      column *c = &S.cols[i];
      pend("\t", 1);
      pend(c->name, strlen(c->name));
      pend("=", 1);
      for (int b = 0; b < c->lens[r]; b++)
      {
        char x[2] = { hex[c->data[off[i] + b] >> 4], hex[c->data[off[i] + b] & 15] };
        pend(x, 2);
      }
      off[i] += c->lens[r];
    }
    pend("\n", 1);
  }
  free(off);
  /* Entry r is the error code of row r of the batch, 0 when it loaded (and for entries past the batch). */
  (*env)->SetIntArrayRegion(env, jerrors, 0, n, err);
  free(err);
  (*env)->SetIntArrayRegion(env, jloaded, 0, 1, &loaded);
  for (int i = 0; i < S.ncols; i++)
    S.cols[i].rows = 0;
  if (!nullcol)
    return 0;
  fail(env, cls, 1400, "ORA-01400: cannot insert NULL into (\"%s\".\"%s\".\"%s\")\n", S.owner, S.table, nullcol);
  return 1;                     /* OCI_SUCCESS_WITH_INFO: the other rows are loaded */
}

JNIEXPORT jint FN(OCICommit)(JNIEnv *env, jclass cls)
{
  return S.on ? commit(env, cls) : NOT_CONNECTED(env, cls);
}

JNIEXPORT jint FN(OCIRollback)(JNIEnv *env, jclass cls)
{
  if (!S.on)
    return NOT_CONNECTED(env, cls);
  S.plen = 0;
  return 0;
}

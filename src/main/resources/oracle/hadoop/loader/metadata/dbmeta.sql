DECLARE
  v_schema VARCHAR2(128) := NVL(?, SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA'));
  v_table VARCHAR2(128) := ?;
  v_banner VARCHAR2(4000) := ?;
  v_nl VARCHAR2(1) := CASE ? WHEN 1 THEN CHR(10) END;
  v_table_xml CLOB;
  v_doc CLOB;
  PROCEDURE add_property(p_name VARCHAR2, p_value VARCHAR2) IS
  BEGIN
    v_doc := v_doc || '<DB_PROPERTY><PROPERTY_NAME>' || p_name || '</PROPERTY_NAME><PROPERTY_VALUE>'
      || DBMS_XMLGEN.CONVERT(p_value) || '</PROPERTY_VALUE></DB_PROPERTY>' || v_nl;
  END;
  FUNCTION dumped_bytes(p_dump VARCHAR2) RETURN VARCHAR2 IS
  BEGIN
    RETURN SUBSTR(p_dump, INSTR(p_dump, ': ') + 2);
  END;
BEGIN
  v_table_xml := DBMS_METADATA.GET_XML('TABLE', v_table, v_schema);
  v_doc := '<DATABASE>' || v_nl || '<!--' || v_banner || '-->' || v_nl
    || '<DB_PROPERTIES>' || v_nl;
  FOR p IN (SELECT parameter, value, NLS_CHARSET_ID(value) AS charset_id FROM NLS_DATABASE_PARAMETERS) LOOP
    add_property(p.parameter, p.value);
    IF p.parameter IN ('NLS_CHARACTERSET', 'NLS_NCHAR_CHARACTERSET') THEN
      add_property(p.parameter || '_ID', TO_CHAR(p.charset_id));
    END IF;
  END LOOP;
  FOR p IN (SELECT DBTIMEZONE AS tz, DUMP(' ') AS char_pad, DUMP(TO_NCHAR(' ')) AS nchar_pad FROM DUAL) LOOP
    add_property('DBTIMEZONE', p.tz);
    add_property('CHAR_PAD', dumped_bytes(p.char_pad));
    add_property('NCHAR_PAD', dumped_bytes(p.nchar_pad));
  END LOOP;
  add_property('PORT_STRING', DBMS_UTILITY.PORT_STRING);
  v_doc := v_doc || '</DB_PROPERTIES>' || v_nl || SUBSTR(v_table_xml, INSTR(v_table_xml, '<ROWSET>')) || v_nl
    || '</DATABASE>';
  ? := v_doc;
END;

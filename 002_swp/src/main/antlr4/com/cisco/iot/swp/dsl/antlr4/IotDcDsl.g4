/*
 * The rules language that dsl.eval.RuleProcessor evaluates. ANTLR makes IotDcDslLexer,
 * IotDcDslParser and IotDcDslBaseVisitor from this file at build time; the visitor and listener
 * interfaces beside it are the committed ones and name every rule and labelled alternative here.
 */
grammar IotDcDsl;

parse : block EOF ;

block : stat* ;

stat
 : assignment
 | init
 | if_stat
 | throttle_stat
 | send_msg
 | ts_stat SCOL
 | syslog
 | loglevel
 ;

loglevel : LOGLEVEL LL SCOL ;

assignment : jpath_id ASSIGN ( expr | elem_list ) SCOL ;

init : INIT stat_block ;

send_msg
 : SEND ( JSON id_list | data_elem_list ) ( TO dest_expr )? TOPIC topic_expr AS_BATCH? ( DEVICE device_expr )? SCOL
 ;

id_list : jpath_id ( COMMA jpath_id )* ;

topic_expr : expr ;

dest_expr : expr ;

data_elem_list : expr | elem_list ;

ts_stat : TIMESERIES jpath_id window_stat? ( WITH with_expr )? ( AT at_expr )? ;

window_stat : WINDOW window_expr time_units ;

with_expr : expr ;

at_expr : expr ;

window_expr : expr ;

throttle_stat : THROTTLE expr time_units stat_block ;

// Condition blocks are checked in order and the first true one runs; ELSE runs when none is true.
if_stat : WHEN ( LT ID GT )? condition_block+ ( ELSE stat_block )? ;

for_stat : FOR min_time ( TO max_time )? time_units ;

min_time : expr ;

max_time : expr ;

time_units : MINUTES | SECONDS | MILLISECONDS ;

condition_block : ( expr | jpath_id IN_MSG ) for_stat? THEN stat_block ;

elem_list : OBRACKET elems CBRACKET ;

elems : elem ( COMMA elem )* ;

elem : expr | elem_list ;

stat_block : OBRACE block CBRACE | stat ;

syslog : SYSLOG expr SCOL ;

// Named by the visitor, reached by no statement.
bracket_expr : OBRACKET expr CBRACKET ;

jpath_id
 : JPATH  #json_path_id
 | ID     #simple_id
 ;

expr
 : <assoc=right> expr POW expr             #powExpr
 | MINUS expr                              #unaryMinusExpr
 | NOT expr                                #notExpr
 | expr op=( MULT | DIV | MOD ) expr       #multiplicationExpr
 | expr op=( PLUS | MINUS ) expr           #additiveExpr
 | expr op=( LTEQ | GTEQ | LT | GT ) expr  #relationalExpr
 | expr op=( EQ | NEQ ) expr               #equalityExpr
 | expr IN elem_list                       #inExpr
 | expr AND expr                           #andExpr
 | expr OR expr                            #orExpr
 | ts_stat                                 #ts_statExpr
 | OPAR expr CPAR                          #parExpr
 | atom                                    #atomExpr
 ;

atom
 : func              #funcAtom
 | id_func           #id_funcAtom
 | noarg_func        #noarg_funcAtom
 | NUMBER            #numberAtom
 | ( TRUE | FALSE )  #booleanAtom
 | jpath_id          #idAtom
 | STRING            #stringAtom
 ;

// A function reads its arguments as groups: f(x) or f([a, b, c]); JSON(p, c1, c2) reads its
// argument text as ids.
func : funcname OPAR elems CPAR ;

noarg_func : noargfuncname OPAR CPAR ;

id_func : idfuncname OPAR jpath_id CPAR ;

// Named by the visitor, reached by no statement.
list_function : funcname OPAR elem_list CPAR ;

noargfuncname : RULE_ID | RULE_TIME | EPOCH ;

idfuncname : GET_AVG | GET_COUNT | PREV | MSG | CHANGE ;

funcname
 : ABS | COS | SIN | ROUND | TOSTRING | TONUMBER | SUBSTRING | INDEXOF | REVERSE | REPLACE
 | DECOMPRESS | UNIXTODATE | DATETOUNIX | FORMATDATE | JOLT | JSON
 ;

device_expr : expr ;

// Named by the visitor, reached by no statement.
id_s : ID ( COMMA ID )* ;

// 1 .. 19
SCOL : ';' ;
ASSIGN : '=' ;
OPAR : '(' ;
CPAR : ')' ;
OBRACE : '{' ;
CBRACE : '}' ;
OBRACKET : '[' ;
CBRACKET : ']' ;
COMMA : ',' ;
OR : '||' | 'OR' ;
AND : '&&' | 'AND' ;
NOT : '!' | 'NOT' ;
POW : '^' ;
TRUE : 'true' ;
FALSE : 'false' ;
WHEN : 'WHEN' ;
THEN : 'THEN' ;
ELSE : 'ELSE' ;
INIT : 'INIT' ;

// 20 .. 30
EQ : '==' ;
NEQ : '!=' ;
GT : '>' ;
LT : '<' ;
GTEQ : '>=' ;
LTEQ : '<=' ;
PLUS : '+' ;
MINUS : '-' ;
MULT : '*' ;
DIV : '/' ;
MOD : '%' ;

// 31 .. 56
FOR : 'FOR' ;
TO : 'TO' ;
THROTTLE : 'THROTTLE' ;
SEND : 'SEND' ;
TOPIC : 'TOPIC' ;
AS_BATCH : 'AS' [ \t]+ 'BATCH' ;
DEVICE : 'DEVICE' ;
TIMESERIES : 'TIMESERIES' ;
WINDOW : 'WINDOW' ;
WITH : 'WITH' ;
AT : 'AT' ;
IN_MSG : 'IN' [ \t]+ 'MSG' ;
IN : 'IN' ;
MINUTES : 'MINUTES' ;
SECONDS : 'SECONDS' ;
MILLISECONDS : 'MILLISECONDS' ;
SYSLOG : 'SYSLOG' ;
LOGLEVEL : 'LOGLEVEL' ;
RULE_ID : 'RULE_ID' ;
RULE_TIME : 'RULE_TIME' ;
EPOCH : 'EPOCH' ;
GET_AVG : 'AVG' ;
GET_COUNT : 'COUNT' ;
PREV : 'PREV' ;
MSG : 'MSG' ;
CHANGE : 'CHANGE' ;

// 57 .. 71: functions with arguments
ABS : 'ABS' ;
COS : 'COS' ;
SIN : 'SIN' ;
ROUND : 'ROUND' ;
TOSTRING : 'TOSTRING' ;
TONUMBER : 'TONUMBER' ;
SUBSTRING : 'SUBSTRING' ;
INDEXOF : 'INDEXOF' ;
REVERSE : 'REVERSE' ;
REPLACE : 'REPLACE' ;
DECOMPRESS : 'DECOMPRESS' ;
UNIXTODATE : 'UNIXTODATE' ;
DATETOUNIX : 'DATETOUNIX' ;
FORMATDATE : 'FORMATDATE' ;
JOLT : 'JOLT' ;

// 72 .. 74
LL : 'TRACE' | 'DEBUG' | 'INFO' | 'WARN' | 'ERROR' | 'OFF' ;
NUMBER : [0-9]+ ( '.' [0-9]* )? | '.' [0-9]+ ;
STRING : '"' ( ~["\r\n] | '""' )* '"' ;

// 75
JSON : 'JSON' ;

JPATH : '$' ( [a-zA-Z_0-9.*@] | '[' ~[\]\r\n]* ']' )* ;
ID : [a-zA-Z_] [a-zA-Z_0-9]* ( '.' [a-zA-Z_] [a-zA-Z_0-9]* )* ;
COMMENT : '#' ~[\r\n]* -> skip ;
SPACE : [ \t\r\n]+ -> skip ;

package com.cisco.iot.swp.dsl.antlr4;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link IotDcDslParser}.
 */
public interface IotDcDslListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#parse}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterParse(IotDcDslParser.ParseContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#parse}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitParse(IotDcDslParser.ParseContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#block}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterBlock(IotDcDslParser.BlockContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#block}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitBlock(IotDcDslParser.BlockContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterStat(IotDcDslParser.StatContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitStat(IotDcDslParser.StatContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#loglevel}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLoglevel(IotDcDslParser.LoglevelContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#loglevel}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLoglevel(IotDcDslParser.LoglevelContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#assignment}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAssignment(IotDcDslParser.AssignmentContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#assignment}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAssignment(IotDcDslParser.AssignmentContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#init}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterInit(IotDcDslParser.InitContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#init}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitInit(IotDcDslParser.InitContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#send_msg}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSend_msg(IotDcDslParser.Send_msgContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#send_msg}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSend_msg(IotDcDslParser.Send_msgContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#id_list}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterId_list(IotDcDslParser.Id_listContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#id_list}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitId_list(IotDcDslParser.Id_listContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#topic_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTopic_expr(IotDcDslParser.Topic_exprContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#topic_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTopic_expr(IotDcDslParser.Topic_exprContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#dest_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDest_expr(IotDcDslParser.Dest_exprContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#dest_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDest_expr(IotDcDslParser.Dest_exprContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#data_elem_list}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterData_elem_list(IotDcDslParser.Data_elem_listContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#data_elem_list}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitData_elem_list(IotDcDslParser.Data_elem_listContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#ts_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTs_stat(IotDcDslParser.Ts_statContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#ts_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTs_stat(IotDcDslParser.Ts_statContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#window_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterWindow_stat(IotDcDslParser.Window_statContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#window_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitWindow_stat(IotDcDslParser.Window_statContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#with_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterWith_expr(IotDcDslParser.With_exprContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#with_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitWith_expr(IotDcDslParser.With_exprContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#at_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAt_expr(IotDcDslParser.At_exprContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#at_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAt_expr(IotDcDslParser.At_exprContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#window_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterWindow_expr(IotDcDslParser.Window_exprContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#window_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitWindow_expr(IotDcDslParser.Window_exprContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#throttle_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterThrottle_stat(IotDcDslParser.Throttle_statContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#throttle_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitThrottle_stat(IotDcDslParser.Throttle_statContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#if_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterIf_stat(IotDcDslParser.If_statContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#if_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitIf_stat(IotDcDslParser.If_statContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#for_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFor_stat(IotDcDslParser.For_statContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#for_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFor_stat(IotDcDslParser.For_statContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#min_time}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMin_time(IotDcDslParser.Min_timeContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#min_time}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMin_time(IotDcDslParser.Min_timeContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#max_time}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMax_time(IotDcDslParser.Max_timeContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#max_time}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMax_time(IotDcDslParser.Max_timeContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#time_units}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTime_units(IotDcDslParser.Time_unitsContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#time_units}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTime_units(IotDcDslParser.Time_unitsContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#condition_block}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCondition_block(IotDcDslParser.Condition_blockContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#condition_block}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCondition_block(IotDcDslParser.Condition_blockContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#elem_list}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterElem_list(IotDcDslParser.Elem_listContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#elem_list}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitElem_list(IotDcDslParser.Elem_listContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#elems}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterElems(IotDcDslParser.ElemsContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#elems}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitElems(IotDcDslParser.ElemsContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#elem}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterElem(IotDcDslParser.ElemContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#elem}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitElem(IotDcDslParser.ElemContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#stat_block}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterStat_block(IotDcDslParser.Stat_blockContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#stat_block}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitStat_block(IotDcDslParser.Stat_blockContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#syslog}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSyslog(IotDcDslParser.SyslogContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#syslog}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSyslog(IotDcDslParser.SyslogContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#bracket_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterBracket_expr(IotDcDslParser.Bracket_exprContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#bracket_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitBracket_expr(IotDcDslParser.Bracket_exprContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#json_path_id}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterJson_path_id(IotDcDslParser.Json_path_idContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#json_path_id}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitJson_path_id(IotDcDslParser.Json_path_idContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#simple_id}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSimple_id(IotDcDslParser.Simple_idContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#simple_id}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSimple_id(IotDcDslParser.Simple_idContext ctx);

	/**
	 * Enter a parse tree produced by the {@code notExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNotExpr(IotDcDslParser.NotExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code notExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNotExpr(IotDcDslParser.NotExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code unaryMinusExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterUnaryMinusExpr(IotDcDslParser.UnaryMinusExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code unaryMinusExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitUnaryMinusExpr(IotDcDslParser.UnaryMinusExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code inExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterInExpr(IotDcDslParser.InExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code inExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitInExpr(IotDcDslParser.InExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code multiplicationExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMultiplicationExpr(IotDcDslParser.MultiplicationExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code multiplicationExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMultiplicationExpr(IotDcDslParser.MultiplicationExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code atomExpr} labeled alternative
	 * in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAtomExpr(IotDcDslParser.AtomExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code atomExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAtomExpr(IotDcDslParser.AtomExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code orExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterOrExpr(IotDcDslParser.OrExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code orExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitOrExpr(IotDcDslParser.OrExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code additiveExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAdditiveExpr(IotDcDslParser.AdditiveExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code additiveExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAdditiveExpr(IotDcDslParser.AdditiveExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code powExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterPowExpr(IotDcDslParser.PowExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code powExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitPowExpr(IotDcDslParser.PowExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code relationalExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterRelationalExpr(IotDcDslParser.RelationalExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code relationalExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitRelationalExpr(IotDcDslParser.RelationalExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code ts_statExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTs_statExpr(IotDcDslParser.Ts_statExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code ts_statExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTs_statExpr(IotDcDslParser.Ts_statExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code equalityExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterEqualityExpr(IotDcDslParser.EqualityExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code equalityExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitEqualityExpr(IotDcDslParser.EqualityExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code andExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAndExpr(IotDcDslParser.AndExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code andExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAndExpr(IotDcDslParser.AndExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code parExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterParExpr(IotDcDslParser.ParExprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code parExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitParExpr(IotDcDslParser.ParExprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code funcAtom} labeled alternative
	 * in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFuncAtom(IotDcDslParser.FuncAtomContext ctx);

	/**
	 * Exit a parse tree produced by the {@code funcAtom} labeled alternative in
	 * {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFuncAtom(IotDcDslParser.FuncAtomContext ctx);

	/**
	 * Enter a parse tree produced by the {@code id_funcAtom} labeled
	 * alternative in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterId_funcAtom(IotDcDslParser.Id_funcAtomContext ctx);

	/**
	 * Exit a parse tree produced by the {@code id_funcAtom} labeled alternative
	 * in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitId_funcAtom(IotDcDslParser.Id_funcAtomContext ctx);

	/**
	 * Enter a parse tree produced by the {@code noarg_funcAtom} labeled
	 * alternative in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNoarg_funcAtom(IotDcDslParser.Noarg_funcAtomContext ctx);

	/**
	 * Exit a parse tree produced by the {@code noarg_funcAtom} labeled
	 * alternative in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNoarg_funcAtom(IotDcDslParser.Noarg_funcAtomContext ctx);

	/**
	 * Enter a parse tree produced by the {@code numberAtom} labeled alternative
	 * in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNumberAtom(IotDcDslParser.NumberAtomContext ctx);

	/**
	 * Exit a parse tree produced by the {@code numberAtom} labeled alternative
	 * in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNumberAtom(IotDcDslParser.NumberAtomContext ctx);

	/**
	 * Enter a parse tree produced by the {@code booleanAtom} labeled
	 * alternative in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterBooleanAtom(IotDcDslParser.BooleanAtomContext ctx);

	/**
	 * Exit a parse tree produced by the {@code booleanAtom} labeled alternative
	 * in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitBooleanAtom(IotDcDslParser.BooleanAtomContext ctx);

	/**
	 * Enter a parse tree produced by the {@code idAtom} labeled alternative in
	 * {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterIdAtom(IotDcDslParser.IdAtomContext ctx);

	/**
	 * Exit a parse tree produced by the {@code idAtom} labeled alternative in
	 * {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitIdAtom(IotDcDslParser.IdAtomContext ctx);

	/**
	 * Enter a parse tree produced by the {@code stringAtom} labeled alternative
	 * in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterStringAtom(IotDcDslParser.StringAtomContext ctx);

	/**
	 * Exit a parse tree produced by the {@code stringAtom} labeled alternative
	 * in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitStringAtom(IotDcDslParser.StringAtomContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#func}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFunc(IotDcDslParser.FuncContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#func}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFunc(IotDcDslParser.FuncContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#noarg_func}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNoarg_func(IotDcDslParser.Noarg_funcContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#noarg_func}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNoarg_func(IotDcDslParser.Noarg_funcContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#id_func}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterId_func(IotDcDslParser.Id_funcContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#id_func}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitId_func(IotDcDslParser.Id_funcContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#list_function}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterList_function(IotDcDslParser.List_functionContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#list_function}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitList_function(IotDcDslParser.List_functionContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#noargfuncname}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNoargfuncname(IotDcDslParser.NoargfuncnameContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#noargfuncname}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNoargfuncname(IotDcDslParser.NoargfuncnameContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#idfuncname}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterIdfuncname(IotDcDslParser.IdfuncnameContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#idfuncname}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitIdfuncname(IotDcDslParser.IdfuncnameContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#funcname}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFuncname(IotDcDslParser.FuncnameContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#funcname}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFuncname(IotDcDslParser.FuncnameContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#device_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDevice_expr(IotDcDslParser.Device_exprContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#device_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDevice_expr(IotDcDslParser.Device_exprContext ctx);

	/**
	 * Enter a parse tree produced by {@link IotDcDslParser#id_s}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterId_s(IotDcDslParser.Id_sContext ctx);

	/**
	 * Exit a parse tree produced by {@link IotDcDslParser#id_s}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitId_s(IotDcDslParser.Id_sContext ctx);
}

package com.cisco.iot.swp.dsl.antlr4;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link IotDcDslParser}.
 * 
 * @param <T>
 *            The return type of the visit operation. Use {@link Void} for
 *            operations with no return type.
 */
public interface IotDcDslVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#parse}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitParse(IotDcDslParser.ParseContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#block}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitBlock(IotDcDslParser.BlockContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitStat(IotDcDslParser.StatContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#loglevel}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitLoglevel(IotDcDslParser.LoglevelContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#assignment}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitAssignment(IotDcDslParser.AssignmentContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#init}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitInit(IotDcDslParser.InitContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#send_msg}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSend_msg(IotDcDslParser.Send_msgContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#id_list}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitId_list(IotDcDslParser.Id_listContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#topic_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTopic_expr(IotDcDslParser.Topic_exprContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#dest_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitDest_expr(IotDcDslParser.Dest_exprContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#data_elem_list}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitData_elem_list(IotDcDslParser.Data_elem_listContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#ts_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTs_stat(IotDcDslParser.Ts_statContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#window_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitWindow_stat(IotDcDslParser.Window_statContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#with_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitWith_expr(IotDcDslParser.With_exprContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#at_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitAt_expr(IotDcDslParser.At_exprContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#window_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitWindow_expr(IotDcDslParser.Window_exprContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#throttle_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitThrottle_stat(IotDcDslParser.Throttle_statContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#if_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitIf_stat(IotDcDslParser.If_statContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#for_stat}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFor_stat(IotDcDslParser.For_statContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#min_time}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitMin_time(IotDcDslParser.Min_timeContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#max_time}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitMax_time(IotDcDslParser.Max_timeContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#time_units}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTime_units(IotDcDslParser.Time_unitsContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#condition_block}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCondition_block(IotDcDslParser.Condition_blockContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#elem_list}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitElem_list(IotDcDslParser.Elem_listContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#elems}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitElems(IotDcDslParser.ElemsContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#elem}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitElem(IotDcDslParser.ElemContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#stat_block}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitStat_block(IotDcDslParser.Stat_blockContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#syslog}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSyslog(IotDcDslParser.SyslogContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#bracket_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitBracket_expr(IotDcDslParser.Bracket_exprContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#json_path_id}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitJson_path_id(IotDcDslParser.Json_path_idContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#simple_id}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSimple_id(IotDcDslParser.Simple_idContext ctx);

	/**
	 * Visit a parse tree produced by the {@code notExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNotExpr(IotDcDslParser.NotExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code unaryMinusExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitUnaryMinusExpr(IotDcDslParser.UnaryMinusExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code inExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitInExpr(IotDcDslParser.InExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code multiplicationExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitMultiplicationExpr(IotDcDslParser.MultiplicationExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code atomExpr} labeled alternative
	 * in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitAtomExpr(IotDcDslParser.AtomExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code orExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitOrExpr(IotDcDslParser.OrExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code additiveExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitAdditiveExpr(IotDcDslParser.AdditiveExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code powExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitPowExpr(IotDcDslParser.PowExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code relationalExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitRelationalExpr(IotDcDslParser.RelationalExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code ts_statExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTs_statExpr(IotDcDslParser.Ts_statExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code equalityExpr} labeled
	 * alternative in {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitEqualityExpr(IotDcDslParser.EqualityExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code andExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitAndExpr(IotDcDslParser.AndExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code parExpr} labeled alternative in
	 * {@link IotDcDslParser#expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitParExpr(IotDcDslParser.ParExprContext ctx);

	/**
	 * Visit a parse tree produced by the {@code funcAtom} labeled alternative
	 * in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFuncAtom(IotDcDslParser.FuncAtomContext ctx);

	/**
	 * Visit a parse tree produced by the {@code id_funcAtom} labeled
	 * alternative in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitId_funcAtom(IotDcDslParser.Id_funcAtomContext ctx);

	/**
	 * Visit a parse tree produced by the {@code noarg_funcAtom} labeled
	 * alternative in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNoarg_funcAtom(IotDcDslParser.Noarg_funcAtomContext ctx);

	/**
	 * Visit a parse tree produced by the {@code numberAtom} labeled alternative
	 * in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNumberAtom(IotDcDslParser.NumberAtomContext ctx);

	/**
	 * Visit a parse tree produced by the {@code booleanAtom} labeled
	 * alternative in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitBooleanAtom(IotDcDslParser.BooleanAtomContext ctx);

	/**
	 * Visit a parse tree produced by the {@code idAtom} labeled alternative in
	 * {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitIdAtom(IotDcDslParser.IdAtomContext ctx);

	/**
	 * Visit a parse tree produced by the {@code stringAtom} labeled alternative
	 * in {@link IotDcDslParser#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitStringAtom(IotDcDslParser.StringAtomContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#func}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFunc(IotDcDslParser.FuncContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#noarg_func}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNoarg_func(IotDcDslParser.Noarg_funcContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#id_func}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitId_func(IotDcDslParser.Id_funcContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#list_function}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitList_function(IotDcDslParser.List_functionContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#noargfuncname}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNoargfuncname(IotDcDslParser.NoargfuncnameContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#idfuncname}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitIdfuncname(IotDcDslParser.IdfuncnameContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#funcname}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFuncname(IotDcDslParser.FuncnameContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#device_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitDevice_expr(IotDcDslParser.Device_exprContext ctx);

	/**
	 * Visit a parse tree produced by {@link IotDcDslParser#id_s}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitId_s(IotDcDslParser.Id_sContext ctx);
}

package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.lob.LobUtil;
import com.hh.frame.common.util.db.lob.PgLobUtil;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.exp.data.seltype.PgSelType;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.hhdbsql.util.HHobject;
import org.postgresql.util.PGobject;

/**
 *
 * 导入csv数据文件
 *
 */
public class PgImpCsv extends AbsImpCsv{



	protected DBTypeEnum dbType = DBTypeEnum.pgsql;

	public PgImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes,
			Map<Integer, Object> maskMap, String insertSql, File statFile,int cmtLineNum)
	{
		super(conn,csv,dataTypes,maskMap,insertSql,statFile,cmtLineNum);

	}

	@Override
	protected void doImp()
	{

		CsvRow row = null;
		try
		{

			// The stat file holds either the done marker or the count of rows already handled. Any
			// other content makes Integer.valueOf throw, which is caught below as an import error.
			if (statFile != null && statFile.exists())
			{
				String stat = FileUtils.readFileToString(statFile, "UTF-8");
				if (isDone(stat))
				{
					suc = true;
					return;
				}
				currentRow = Integer.valueOf(stat);

			}

			ps = conn.prepareStatement(this.insertSql);
			CsvReader csvReader = new CsvReader();
			csvParser = csvReader.parse(csv, StandardCharsets.UTF_8);
			// Reads currentRow + 1 rows, so row ends up on the first row not yet handled. For
			// example, a stat of 5 makes six nextRow calls and leaves row on the sixth row.
			for (int i = 0; i < currentRow + 1; i++)
			{
				row = csvParser.nextRow();

			}

			for (Enum<?> dataType : dataTypes)
			{
				PgSelType type = (PgSelType) dataType;
				if (type == PgSelType.CLOB || type == PgSelType.RAW
						|| type == PgSelType.BYTEA)
				{
					// The LOB data file is resolved only when some column is a LOB type. Otherwise
					// datFile stays unset, and the LOB branch below is never reached.
					datFile = ExpFileUtil.getDat(csv);
					maskDatFile = getMaskDatFile();
					break;
				}
			}

			boolean hasCommit = false;
			while (row != null && !receStop)
			{
				// Excluded rows use 1-based numbering. They are still counted by currentRow++
				// below, so commit boundaries and the resume position stay aligned with the file.
				if (!excludeCsvRowIndexs.contains(currentRow + 1))
				{
					// The parameter index is kept apart from the column index because an
					// expression-masked column may bind nothing. For example, if column 2 has an
					// expression without "?", column 3 binds to parameter 2.
					int psParamIndex = 0;
					for (int j = 0; j < dataTypes.size(); j++)
					{

						String field = row.getField(j);

						// 表达式脱敏，填充表达式值，注意表达式中不能再有另声明绑定参数的脱敏方式
						if (maskIndexObjMap != null
								&& maskIndexObjMap.get(j + 1) != null
								&& maskIndexObjMap.get(
										j + 1) instanceof MaskTool)
						{

							MaskTool tool = (MaskTool) maskIndexObjMap
									.get(j + 1);
							if (tool.getBuzType() == BuzType.expression)
							{

								// 表达式值
								String expValue = tool.mask("null");
								if (expValue.indexOf("?") != -1)
								{
									psParamIndex++;
									ps.setObject(psParamIndex, field);
								}
								continue;
							}else {
								psParamIndex++;
							}
						} else {
							psParamIndex++;
						}

						// A field equal to null_flag after trimming becomes SQL NULL and skips
						// masking and conversion.
						if (null_flag.equals(field.trim()))
						{
							ps.setObject(psParamIndex, null);
						} else
						{
							PgSelType type = (PgSelType) dataTypes.get(j);
							if (type != PgSelType.CLOB && type != PgSelType.RAW
									&& type != PgSelType.BYTEA)
							{

								// An empty field skips masking and type conversion and is bound as
								// a string.
								if (!StringUtils.isEmpty(field))
								{
									// 静态脱敏
									if (maskIndexObjMap.containsKey(j + 1))
									{
										if (maskIndexObjMap
												.get(j + 1) instanceof HHMaskTool)
										{
											HHMaskTool maskTool = (HHMaskTool) maskIndexObjMap
													.get(j + 1);
											field = maskTool.mask(nullStr(field))
													+ "";
										} else
										{

											MaskTool maskTool = (MaskTool) maskIndexObjMap
													.get(j + 1);
											field = maskTool
													.mask(nullStr(field));

										}

									}

									// BIT
									if (type == PgSelType.BIT)
									{
										// Typed values are wrapped so the statement sends them
										// with an explicit type name. The wrapper class has to
										// match the driver behind dbType.
										if (dbType == DBTypeEnum.pgsql)
										{
											PGobject pgObject = new PGobject();
											pgObject.setType("varbit");
											pgObject.setValue(field);
											ps.setObject(psParamIndex,
													pgObject);
										} else
										{
											HHobject hHobject = new HHobject();
											hHobject.setType("varbit");
											hHobject.setValue(field);
											ps.setObject(psParamIndex,
													hHobject);
										}
									} else if (type == PgSelType.INET)
									{
										if (dbType == DBTypeEnum.pgsql)
										{
											PGobject pgObject = new PGobject();
											pgObject.setType("inet");
											pgObject.setValue(field);
											ps.setObject(psParamIndex,
													pgObject);
										} else
										{
											HHobject hHobject = new HHobject();
											hHobject.setType("inet");
											hHobject.setValue(field);
											ps.setObject(psParamIndex,
													hHobject);
										}
									} else if (type == PgSelType.UUID)
									{
										if (dbType == DBTypeEnum.pgsql)
										{
											PGobject pgObject = new PGobject();
											pgObject.setType("uuid");
											pgObject.setValue(field);
											ps.setObject(psParamIndex,
													pgObject);
										} else
										{
											HHobject hHobject = new HHobject();
											hHobject.setType("uuid");
											hHobject.setValue(field);
											ps.setObject(psParamIndex,
													hHobject);
										}

									} else if (type == PgSelType.ENUM)
									{
										if (dbType == DBTypeEnum.pgsql)
										{
											// Sent untyped, so the server takes the
											// column's own enum type.
											ps.setObject(psParamIndex, field,
													Types.OTHER);
										} else
										{
											HHobject hHobject = new HHobject();
											hHobject.setType("testenum");
											hHobject.setValue(field);
											ps.setObject(psParamIndex,
													hHobject);
										}

									} else if (type == PgSelType.JSON)
									{
										if (dbType == DBTypeEnum.pgsql)
										{
											PGobject pgObject = new PGobject();
											pgObject.setType("json");
											pgObject.setValue(field);
											ps.setObject(psParamIndex,
													pgObject);
										} else
										{
											HHobject hHobject = new HHobject();
											hHobject.setType("json");
											hHobject.setValue(field);
											ps.setObject(psParamIndex,
													hHobject);
										}

									} else if (type == PgSelType.MONEY)
									{
										ps.setObject(psParamIndex, field);
									} else if (type == PgSelType.ARRAY)
									{
										// The brace literal, such as "{1,2}", "{{1,2},{3,4}}"
										// or "{a,b}", is sent untyped, so the server reads
										// it as the column's own array type.
										ps.setObject(psParamIndex, field,
												Types.OTHER);

									} else if (type == PgSelType.NUMERIC)
									{
										ps.setObject(psParamIndex,
												new BigDecimal(field));
									} else if (type == PgSelType.DOUBLE)
									{
										ps.setObject(psParamIndex,
												Double.valueOf(field));

									} else if (type == PgSelType.DATE
											|| type == PgSelType.TIME
											|| type == PgSelType.TIMESTAMP)
									{
										ps.setObject(psParamIndex, field);
									} else if (type == PgSelType.NUMBER
											|| type == PgSelType.INT8)
									{
										ps.setObject(psParamIndex, Long.valueOf(
												field));
									} else
									{

										ps.setObject(psParamIndex,
												nullStr(field));

									}

								} else
								{
									ps.setObject(psParamIndex, nullStr(field));
								}

							} else
							{
								// csv中空表示插入空对象
								if (StringUtils.isBlank(field))
								{
									ps.setObject(psParamIndex, null);
								} else
								{
									// blob 0_0
									String tmp[] = field.split("_");

									// 表示 0_0 的空内容
									if (tmp[1].equals("0"))
									{
										// A zero length gives an empty value. BYTEA gets an empty
										// stream, CLOB gets an empty string, and any other type
										// gets NULL.
										if (type == PgSelType.BYTEA)
										{
											ByteArrayInputStream bis = new ByteArrayInputStream(
													"".getBytes());
											ps.setBinaryStream(psParamIndex, bis,
													0);
											// Streams bound to the statement have to stay open
											// until the batch executes. They are collected here
											// and closed in closeAll.
											objNeedClose.add(bis);
										} else if (type == PgSelType.CLOB)
										{
											ps.setObject(psParamIndex, "");
										} else
										{
											ps.setObject(psParamIndex, null);
										}

									} else if (maskIndexObjMap
											.containsKey(j + 1))
									{
										Object obj = maskIndexObjMap
												.get(j + 1);
										if (obj instanceof LobMaskTool)
										{

											LobMaskTool maskTool = (LobMaskTool) obj;

											// Masking writes the masked value to maskDatFile and
											// returns its "offset_length" there, which replaces
											// tmp.
											String posTxt = maskTool
													.mask(datFile, maskDatFile,
															field);
											tmp = posTxt.split("_");
											if (type == PgSelType.CLOB)
											{
												String objval = LobUtil
														.getStringFromFile(
																maskDatFile,
																Long.valueOf(
																		tmp[0]),
																Integer.valueOf(
																		tmp[1]));
												ps.setObject(psParamIndex,
														nullStr(objval));
											} else if (type == PgSelType.RAW)
											{
												InputStream objval = PgLobUtil
														.setRAW(ps,
																psParamIndex,
																maskDatFile
																		.getAbsolutePath(),
																Long.valueOf(
																		tmp[0]),
																Long.valueOf(
																		tmp[1]));
												objNeedClose.add(objval);

											} else if (type == PgSelType.BYTEA)
											{
												InputStream objval = PgLobUtil
														.setBlob(ps,
																psParamIndex,
																maskDatFile
																		.getAbsolutePath(),
																Long.valueOf(
																		tmp[0]),
																Long.valueOf(
																		tmp[1]));
												objNeedClose.add(objval);
											}
										} else if (obj instanceof HHMaskTool)
										{
											HHMaskTool maskTool = (HHMaskTool) obj;

											maskTool.setDataFile(datFile,
													maskDatFile);
											String posTxt = maskTool.mask(
													field);
											tmp = posTxt.split("_");
											if (type == PgSelType.CLOB)
											{
												String objval = LobUtil
														.getStringFromFile(
																maskDatFile,
																Long.valueOf(
																		tmp[0]),
																Integer.valueOf(
																		tmp[1]));
												ps.setObject(psParamIndex,
														nullStr(objval));
											} else if (type == PgSelType.RAW)
											{
												InputStream objval = PgLobUtil
														.setRAW(ps,
																psParamIndex,
																maskDatFile
																		.getAbsolutePath(),
																Long.valueOf(
																		tmp[0]),
																Long.valueOf(
																		tmp[1]));
												objNeedClose.add(objval);

											} else if (type == PgSelType.BYTEA)
											{
												InputStream objval = PgLobUtil
														.setBlob(ps,
																psParamIndex,
																maskDatFile
																		.getAbsolutePath(),
																Long.valueOf(
																		tmp[0]),
																Long.valueOf(
																		tmp[1]));
												objNeedClose.add(objval);
											}

										} else
										{
											MaskTool maskTool = (MaskTool) obj;

											field = maskTool
													.mask(nullStr(field));

											ps.setObject(psParamIndex,
													field);

										}

									} else
									{

										if (type == PgSelType.CLOB)
										{
											String txt = LobUtil
													.getStringFromFile(datFile,
															Long.valueOf(
																	tmp[0]),
															Integer.valueOf(
																	tmp[1]));
											ps.setObject(psParamIndex,
													nullStr(txt));
										} else if (type == PgSelType.RAW)
										{

											InputStream is = PgLobUtil.setRAW(
													ps, psParamIndex,
													datFile.getAbsolutePath(),
													Long.valueOf(tmp[0]),
													Long.valueOf(tmp[1]));
											objNeedClose.add(is);

										} else if (type == PgSelType.BYTEA)
										{
											InputStream objval = PgLobUtil
													.setBlob(ps, psParamIndex,
															datFile
																	.getAbsolutePath(),
															Long.valueOf(
																	tmp[0]),
															Long.valueOf(
																	tmp[1]));
											objNeedClose.add(objval);

										}
									}
								}

							}
						}
					}
					ps.addBatch();

				}

				currentRow++;

				// A commit runs every commitLineNum rows, excluded rows included. hasCommit
				// records that rows are pending since the last commit. With 1000 per commit and
				// 2500 rows, commits run at 1000 and 2000, and the last 500 are committed after
				// the loop.
				if (currentRow % commitLineNum == 0)
				{

					doCommit();
					hasCommit = false;

				} else
				{
					hasCommit = true;
				}

				row = csvParser.nextRow();

			}
			// A stop request rolls back the uncommitted batch and returns before writeDoneStat, so
			// the import is not marked done.
			if (receStop)
			{
				conn.rollback();
				return;
			}
			if (hasCommit)
			{
				doCommit();
			}

			writeDoneStat();
			suc = true;

		} catch (Exception e)
		{
			// With one row per commit the failing row is known exactly, so its number and contents
			// are logged along with the SQL.
			if (commitLineNum == 1)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("SQL:\n");
				sb.append(this.insertSql + "\n");
				sb.append("LINE: ").append(currentRow).append("\n");
				sb.append(String.valueOf(row) + "\n");
				sb.append(e.getMessage() + "\n");
				for (StackTraceElement s : e.getStackTrace())
				{
					sb.append(s.toString() + "\n");
				}
				info.addErr(sb.toString());
			} else
			{
				info.addErr(e);
			}
			e.printStackTrace();
		}finally {
			closeAll();
		}

	}

	/**
	 * Converts a brace literal into a two-dimensional Integer array. Every element has to be an
	 * inner array of integers.
	 */
	private Integer[][] resolveArray(String field)
	{
		// 将字符串中的{} 转换为json的[]
		String arrStr = field.replace("{", "[").replace("}", "]");

		JsonArray jsonArray = Json.parse(arrStr).asArray();

		Integer[][] objArr = new Integer[jsonArray.size()][];

		for (int i = 0; i < jsonArray.size(); i++)
		{
			JsonArray childArr = jsonArray.get(i).asArray();

			Integer[] tmpArr = new Integer[childArr.size()];
			for (int j = 0; j < childArr.size(); j++)
			{
				tmpArr[j] = childArr.get(j).asInt();
			}

			objArr[i] = tmpArr;

		}

		return objArr;
	}

	/**
	 * Every text binding passes through this method. It returns its argument unchanged here, so
	 * overriding it changes all string values and mask inputs.
	 */
	protected String nullStr(String str)
	{
		return str;
	}
}

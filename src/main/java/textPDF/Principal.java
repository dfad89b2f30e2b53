/*
 * Converts a tagged plain-text listing into a PDF and writes a status file that tells the caller
 * whether it worked. main loads four positional arguments into static fields and makes an output
 * folder named after the closing date. ConvertToPDF then reads the input line by line, adding one
 * paragraph per line and starting a new page on a <FORMFEED> marker or when a line count is
 * reached. The first line of each page is a header whose tags set the footer, line budget and
 * font, and inline <st> and <txS> tags change style and size within a line. All formatting lives
 * in static fields that setDefaultValues resets, setHEADER and procesaTag change and
 * printConFormato restores, and errors are appended to a log file.
 */
package textPDF;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Principal {

	/**
	 * Set by cargoParametros: input path, output base path, output name without ".pdf", and
	 * closing date as yyyyMMdd.
	 */
	static String param_FileIn 	     = null;
	static String param_PathFileOut  = null;  
	static String param_FileOut      = null;
	static String param_FechaCierre  = null; 
	
	/**
	 * Set first in cargoParametros so generaLog can build its path before any argument is read.
	 */
	static String pathSeparator      = null;

	
	/**
	 * Shared formatting state; setDefaultValues gives the starting values, header lines override
	 * them, and printConFormato restores the three font fields after each body line.
	 */
	static int Orientation;
	static int Footer;
	static String FontName;
	static int FontSize;
	static int FontStyle;
	/**
	 * Lineas is the per-page line budget and Longitud the column width the footer is padded to.
	 */
	static int Lineas;
	static int Longitud;
	
	
	
	/**
	 * Every path ends in generaPDF, so the status file is written whether the arguments load, the
	 * input exists, or conversion fails.
	 */
	public static void main(String[] args) throws IOException, DocumentException  {
		
		if (!cargoParametros(args)){
			generaPDF(false);
			return;
		}
		
		if (FileExists(param_FileIn)) {
			// Base path and date are joined with no separator, so the base path argument must end
			// with one, e.g. "out/" plus date D gives "out/D".
			if (!DirExists(param_PathFileOut + param_FechaCierre)){
				MkDir();
			}
			boolean GenerooK = Convert();
			generaPDF(GenerooK);
		}else{
			generaPDF(false);
		}

	}
	
	/**
	 * A missing first, second or third argument is logged and gives false; a missing fourth falls
	 * back to today's date.
	 */
	public static boolean cargoParametros(String[] strCommand) throws IOException{
		
		
		pathSeparator = File.separator; 
		
		try {
			cargoFileIn(strCommand[0]);		  
		} catch (IndexOutOfBoundsException e) {
			generaLog("--------------------------------------------------------------------------------");
			generaLog("Error [" + e.getMessage() + "]" );
			generaLog("Falla al obtener algunos parametros de entrada [" + String.join(" ", strCommand) + "]");
			return false;		
		}
		try {
			cargoPathFileOut(strCommand[1]);		  
		} catch (IndexOutOfBoundsException e) {
			generaLog("--------------------------------------------------------------------------------");
			generaLog("Error [" + e.getMessage() + "]" );		
			generaLog("Falla al obtener algunos parametros de entrada [" + String.join(" ", strCommand) + "]");
			return false;		
		}
		try {
			cargoFileOut(strCommand[2]);		  
		} catch (IndexOutOfBoundsException e) {
			generaLog("--------------------------------------------------------------------------------");
			generaLog("Error [" + e.getMessage() + "]" );	
			generaLog("Falla al obtener algunos parametros de entrada [" + String.join(" ", strCommand) + "]");
			return false;		
		}
		try {
			// With fewer than four arguments, length is at most 3, so the catch takes the else
			// branch and today's date is used.
			cargoFechaCierre(strCommand[3]);		  
		} catch (IndexOutOfBoundsException e) {
			// sin fecha de cierre se usa la fecha actual
			if ( strCommand.length > 3 && strCommand[3].equals("") ) {
				generaLog("--------------------------------------------------------------------------------");
				generaLog("Error [" + e.getMessage() + "]" );	
				generaLog("Falla al obtener algunos parametros de entrada [" + String.join(" ", strCommand) + "]");
				return false;		
			}else
				cargoFechaCierre("");
		}		
		
		return true;
	}
	
	public static void cargoFileIn(String argumento){
		param_FileIn = argumento.trim();
	}
	
	public static void cargoPathFileOut(String argumento){
		param_PathFileOut = argumento.trim();
	}
	
	public static void cargoFileOut(String argumento){
		param_FileOut = argumento.trim();
	}
	
	/**
	 * Keeps the value only if it parses strictly as yyyyMMdd; an empty or unparseable value
	 * becomes today's date, which is also printed. Non-lenient parsing rejects a month 13 instead
	 * of rolling it into the next year.
	 */
	public static void cargoFechaCierre(String argumento){
		final String DATE_FORMAT = "yyyyMMdd";
		param_FechaCierre = argumento.trim();
		if(param_FechaCierre.length() != 0 ){
			try {
				DateFormat df = new SimpleDateFormat(DATE_FORMAT);
				df.setLenient(false);
				df.parse(param_FechaCierre);
			} catch (ParseException e) {
				Date date = new Date();
				DateFormat df = new SimpleDateFormat(DATE_FORMAT);
				df.setLenient(false);
				System.out.println( df.format(date) );
				param_FechaCierre = df.format(date);
			}
		} else {
			Date date = new Date();
			DateFormat df = new SimpleDateFormat(DATE_FORMAT);
			df.setLenient(false);
			System.out.println( df.format(date) );
			param_FechaCierre = df.format(date);
		}

	}
	
	
	public static boolean FileExists(String Filename)
	{
			
		File f = new File( Filename );
	  	return f.exists();
	
	}
	
	public static boolean DirExists(String DName)
	{
		File f = new File( DName ); 
	  	if (f.exists() && f.isDirectory())
	  		return true;
	  	else
	  		return false;
	}

	/**
	 * mkdir creates only the last level, so the base path must already exist; a failure is only
	 * printed, and opening the PDF stream later fails, making ConvertToPDF return false.
	 */
	public static void MkDir()
	{
		File file = new File(param_PathFileOut + param_FechaCierre);
		if (!file.exists()) {
			if (file.mkdir()) {
				System.out.println("Directory is created!");
		    } else {
		    	System.out.println("Failed to create directory!");
		    }
		}
	}
	
	
	/**
	 * Output is base path + date + separator + name + ".pdf", e.g. "out/", D and "rep" give
	 * "out/D/rep.pdf".
	 */
	public static boolean Convert() throws IOException, DocumentException
	{  
		boolean result;
		if ( !param_FileIn.equals("") && !param_FileOut.equals("") ) {
			result = ConvertToPDF(param_FileIn, param_PathFileOut + param_FechaCierre+pathSeparator+ param_FileOut + ".pdf" );
		} else {
			generaLog("--------------------------------------------------------------------------------"); 
			generaLog("No se ha especificado la ruta del archivo de entrada");
			result = false;
		}
	    return result;
	}
	
	/**
	 * Pages are 1292 by 1008 points. Returns false if the input is missing, an existing output
	 * cannot be deleted, a file cannot be opened, or the writer or a page add throws; true only
	 * after the document is closed.
	 */
	public static boolean ConvertToPDF(String Filename, String OutputFile) throws IOException, DocumentException
	{
			
		Rectangle pagesize = new Rectangle(1292f, 1008f);
		Document documento = new Document(pagesize);
		
		if (!FileExists(Filename)) {
			generaLog("--------------------------------------------------------------------------------"); 
			generaLog("El archivo [" + Filename + "] no existe." );
			return false;
		}else{
		    // An existing output is deleted first; if deletion fails the method stops rather than
		    // overwrite it.
		    if (FileExists(OutputFile)){
		    	try{
		    		
		    		File file = new File(OutputFile);
		    		if(file.delete()){
		    			System.out.println(file.getName() + " is deleted!");
		    		}else{
		    			System.out.println("Delete operation is failed.");
		    			return false;
		    		}
		    		
		    	}catch(Exception e){
		    		
		    		e.printStackTrace();
		    		
		    	}
		    }
		}
		FileOutputStream ficheroPdf = null;
		try {
			ficheroPdf = new FileOutputStream(OutputFile);
		} catch (FileNotFoundException e1) { 
	    	return false;
		}
		try {
			PdfWriter.getInstance(documento,ficheroPdf);
		} catch (DocumentException e) {
			return false;
		}
		// Escribimos el título y los autores, aparecerá en el documento
		documento.open();
		documento.addTitle("Reporte PDF");
		documento.addAuthor("ACME REPORTES");
		documento.addSubject("Reporte PDF");
		documento.addCreator("Text-PDF");
		documento.addKeywords("");
        // abrir ARCHIVO de entrada
		FileInputStream fstream = null;
		try {
			fstream = new FileInputStream(Filename);
		} catch (FileNotFoundException e1) {
			return false;
		}
		// Reads with the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
		
		int cantPaginas = 0;
		int cantLineas = 0;

		boolean HEADER = false;
		
		String line;
		boolean primerLinea = true;
		// Each conversion starts from courier 10, footer mode 1, 62 lines and width 100 before its
		// first header.
		setDefaultValues();
		
		try {
			while ((line = br.readLine()) != null) {
				try {
					// The first line of the file and the first line after each <FORMFEED> are
					// parsed as a header, and they count as a line. Every page adds to
					// cantPaginas, here or where the line limit starts a new page.
					if (primerLinea) {  
						if (!HEADER){	
							setHEADER(line, documento);
							HEADER = true;
							cantLineas++;
						}
						primerLinea = false;
						cantPaginas++;
					} else {
							// The <FORMFEED> line is not printed; the next line becomes the new
							// page's header and may change settings, while tags it omits keep
							// their earlier values.
							if (line.indexOf("<FORMFEED>") >= 0) {
								// si la linea contiene "<FORMFEED>" se pasa a una nueva pagina
								documento.newPage();
								cantLineas = 0;
								primerLinea = true;
								HEADER = false;
							} else {
								cantLineas++;
								// The line that reaches the limit starts a new page and is
								// printed as its first line.
								if (Lineas == cantLineas) {
									
									documento.newPage();
									// The count restarts at 1 because this line is printed on the
									// new page. With Lineas 62, page 1 holds the header blank plus
									// counts 2 to 61 and later pages counts 1 to 61, so each full
									// page gets 61 paragraphs.
									cantLineas = 1;
									cantPaginas++;
									primerLinea = false;
									HEADER = true;
									
								}
								printConFormato(line, documento);
							}
					}
				} catch (DocumentException e) {
					return false;
				}
			}
		} catch (IOException e1) {
			return false;
		}
		
		
		// Pads the last page to Lineas-1 paragraphs before the footer; e.g. 10 used with Lineas 62
		// adds 51 blanks. An empty input adds 61 blanks and reports 0 pages.
		for (int i = cantLineas; (i < Lineas-1) ; i++) {
			line = " ";
			Paragraph info = new Paragraph(line,FontFactory.getFont("courier", 10, Font.NORMAL, BaseColor.BLACK));
			info.setLeading(12);
			documento.add(info);
		}	

		// The footer is written once, after the last line, so mode 2 shows the total count on both
		// sides of "de".
		switch (Footer) {
			case 1:
				line = "Total de P\u00e1ginas del listado : " + cantPaginas;
				break;
			case 2:
				line = "P\u00e1gina " + cantPaginas + " de " + cantPaginas;
				break;
			default:
				line = " ";
		}		
	
		// The footer is right-aligned to Longitud columns.
		line = String.format("%" + Longitud + "s", line);		

		Paragraph info = new Paragraph(line , FontFactory.getFont("courier", 10, Font.NORMAL, BaseColor.BLACK));
		info.setLeading(12);
		documento.add(info);
	
			try {
				br.close();
			} catch (IOException e1) {
				return false;
			}

			documento.close();
			return true;	
	}
	
	
	
	/**
	 * Builds one paragraph from a body line, splitting it at each tag pair. Text before a tag uses
	 * the font left by the previous tag; tags at the very start of the remaining text accumulate,
	 * so "<st>1</st><txS>120</txS>ab" prints ab in style 1 at size 12. Tag contents are never
	 * printed.
	 */
	public static void printConFormato(String pCadena, Document documento) throws DocumentException{


		
		// Saved so inline tag changes last only within this line.
		String l_FontName = FontName;
		int l_FontSize = FontSize;
		int l_FontStyle = FontStyle;

		Paragraph comb = new Paragraph();
		comb.setLeading(12);
		
        // A <pTab> pair and its value are removed from the text before splitting.
        String value = GetTagValue(pCadena, "pTab");
        if (!value.equals("")) {
        	pCadena = setFormat(pCadena, "<pTab>" + value +"</pTab>");
        }
        
        while (pCadena.length() > 0) {               

        	int indice = pCadena.indexOf("<");        
        	// A "<" that opens no <tag>...</tag> pair is plain text, so the search goes on to the next "<".
        	while (indice > -1 && (pCadena.indexOf(">", indice) < 0 || pCadena.indexOf("</" + pCadena.substring(indice + 1, pCadena.indexOf(">", indice) + 1), indice) < 0)) {
        		indice = pCadena.indexOf("<", indice + 1);
        	}
        	// After the preceding text is emitted, the saved font is restored so only this tag's
        	// values affect what follows.
        	if (indice > 0){
                Font font = new Font();
                font.setFamily(FontName);
                font.setSize(FontSize);
                font.setStyle(FontStyle);         		
        		
                Phrase phrase = new Phrase(pCadena.substring(0, indice),font);
                phrase.setLeading(12);
        		comb.add(phrase);
        		pCadena = pCadena.substring(indice , pCadena.length());
        		FontName = l_FontName;
        		FontSize = l_FontSize;
        		FontStyle = l_FontStyle;
        		pCadena = procesaTag(pCadena);
        	} else if (indice > -1) {
                // A tag at position 0 is applied on top of the current settings without restoring
                // them.
                pCadena = procesaTag(pCadena);
        	} else {
                Font font = new Font();
                font.setFamily(FontName);
                font.setSize(FontSize);
                font.setStyle(FontStyle);         		
        		
                Phrase phrase = new Phrase(pCadena,font);
                phrase.setLeading(12);
                comb.add(phrase);
                break; 
        	}                              
        }
		
		documento.add(comb);

		FontName = l_FontName;
		FontSize = l_FontSize;
		FontStyle = l_FontStyle;
	}	
	
	  
	/**
	 * Requires the text to start with a tag pair: it reads the name up to the first ">", the value
	 * up to the first matching closing tag, sets st as the font style and txS divided by 10 as the
	 * size, and returns what follows. E.g. "<txS>125</txS>x" sets size 12 and returns "x". Other
	 * tags are dropped with no effect; a non-numeric st or txS value throws NumberFormatException.
	 */
	public static String procesaTag(String pCadena){
		
 		
	
    	String tag = pCadena.substring(pCadena.indexOf("<") + 1 , pCadena.length() );
    	tag = tag.substring(0 , tag.indexOf(">") );
    
    	String value = pCadena.substring(pCadena.indexOf("<" + tag + ">") + tag.length() + 2, pCadena.indexOf("</" + tag + ">"));
    	
        if (tag.equals("st")) {
        	FontStyle  = Integer.parseInt(value);
        }   		
        if (tag.equals("txS")) {
        	FontSize  = Integer.parseInt(value)/10;
        }               
        
    	String L_tag = "<" + tag + ">" + value + "</" + tag + ">";        
        // Cuts by length from index 0, which is why both callers pass text starting with the tag.
        pCadena  = pCadena.substring(L_tag.length(), pCadena.length());
        
        return pCadena;
		
	}


	
	public static void setDefaultValues(){
		
		FontName = "courier";
		FontSize = 10;
		FontStyle = Font.NORMAL;
		
		Orientation = 0;
		Footer =  1; //-- 1=total de paginas del listado 2=pagina N de N
		Lineas =  62;
		Longitud =  100;	
	}
	
	/**
	 * Only tags present in the header change a field. The header text itself is not printed; one
	 * blank line in the current font takes its place and counts as the page's first line.
	 */
	public static void setHEADER(String line, Document documento) throws DocumentException{
		
		
		String value = null; 
		
		
        value = GetTagValue(line, "pie");
        if (!value.equals("")){
        	Footer = Integer.parseInt(value); 
        }
        		
        value = GetTagValue(line, "long");
        if (!value.equals("")) {
        	Longitud = Integer.parseInt(value);
        }
        
        value = GetTagValue(line, "or");
        if (!value.equals("")) {
        	Orientation = Integer.parseInt(value);
        } else {
        	// Without an <or> tag, a footer width over 100 columns sets orientation 1; an <or> tag
        	// always takes precedence.
        	if (Longitud > 100) {
        		Orientation = 1;
        	}
        }
		

        value = GetTagValue(line, "ln");
        if (!value.equals("")) { 
        	Lineas = Integer.parseInt(value);
        }
        
        value = GetTagValue(line, "txS");
        if (!value.equals("")) {
        	FontSize  = Integer.parseInt(value)/10;
        }
        
        value = GetTagValue(line, "st");
        if (!value.equals("")) {
        	FontStyle  = Integer.parseInt(value);
        }
        
        line = " ";
        Paragraph info = new Paragraph(line,FontFactory.getFont(FontName, FontSize , FontStyle, BaseColor.BLACK));
		info.setLeading(12);
		documento.add(info);
		
	}
	
	
	/**
	 * Returns the text between the first <ptag> and the first </ptag>, e.g. "50" from
	 * "<ln>50</ln>"; it is empty when either tag is absent or the name is not one of those checked
	 * below.
	 */
	public static String GetTagValue(String pCadena, String ptag){		
	        
	        String tag_inic		= null;
	        String tag_fin		= null;
	        String l_valor 		= null;
	        String result 		= null;
	        result 		= "";
	        
	        
	        tag_inic = "<" + ptag + ">";
	        tag_fin = "</" + ptag + ">";

	        //get the position of the buffer content and check 				
			int INICIO = pCadena.indexOf( tag_inic );
			int FIN = pCadena.indexOf( tag_fin );
	         
			//Si existen ambos tags, obtener el valor entre ellos
			if ( INICIO >= 0 && FIN > 0) {  
				INICIO += tag_inic.length();
	         				         				         
				l_valor = pCadena.substring( INICIO, FIN ); //El nombre del valor entre los tags
	        
	         
		        if (ptag.equals("pie")){
		        	result = l_valor;
		        }       
		        if (ptag.equals("long")){
		        	result = l_valor;
		        }
		        if (ptag.equals("or")){ 
		        	// An or value of 3 is reported as 1.
		        	if (l_valor.equals("3"))
		        		l_valor = "1"; 
		        	
		        	result = l_valor;           
		        }
		        if (ptag.equals("scl")){
		        	result = l_valor;
		        }
		        if (ptag.equals("ln")){
		        	result = l_valor;
		        }		        
		        if (ptag.equals("txF")){
		        	result = l_valor;
		        }
		        if (ptag.equals("txS")){
		        	result = l_valor;
		        }
		        if (ptag.equals("st")){
		        	result = l_valor;
		        }
		        if (ptag.equals("pTab")){
		        	result = l_valor;
		        }
			}	        
	        
	        return result;

	}
	
	
	public static String setFormat(String string_aux, String ptag){	
		
		
		// Removes every occurrence of the exact text, not just the first.
		string_aux = string_aux.replace(ptag, ""); 
		return string_aux;		
		
	}
	
	
	/**
	 * Deletes the named file and prints the outcome; exceptions are printed, not thrown.
	 */
	public static void Kill(String deleteFile){

		try{
			File file = new File(deleteFile);
			if(file.delete()){
				System.out.println(file.getName() + " is deleted!");
			}else{
				System.out.println("Delete operation is failed.");
			}
	    }catch(Exception e){
		    	e.printStackTrace();
	    }

	}
	
	//genera un archivo informando
		public static void generaPDF(boolean result){
			
		// Writes pdf.out in the output base path: "OK" on success, otherwise an empty file,
		// replacing earlier content because FileWriter is not in append mode. I/O errors are only
		// printed.
		BufferedWriter bw = null;
		FileWriter fw = null;
		String filepdf = param_PathFileOut +"pdf.out";
		String cadena="";
		try {

			File file = new File(filepdf);

			if (!file.exists()) {
				file.createNewFile();
			}

			fw = new FileWriter(file.getAbsoluteFile());
			bw = new BufferedWriter(fw);
			if(result){
				bw.write("OK");
			}else{
				bw.write(cadena);
			}

			bw.close();

			System.out.println("Done");

		} catch (IOException e) {

			e.printStackTrace();

			}
			
		}
		
		
		/**
		 * Appends one "HH:mm:ss - text" line to TextPDF.log in the post folder under the directory
		 * named by the MOAPROJ environment variable, opening and closing the file on each call; an
		 * I/O failure propagates up through cargoParametros and main.
		 */
		public static void generaLog(String strLog) throws IOException{
					
			// current date
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		    String fileLog = System.getenv("MOAPROJ")+pathSeparator+"post"+pathSeparator+"TextPDF.log";

		    FileWriter aWriter = new FileWriter(fileLog, true);
			aWriter.write( sdf.format(cal.getTime()) +" - "+ strLog +"\n");
			aWriter.flush();
			aWriter.close();
		}
			
			
}

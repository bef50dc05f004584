/*
 * Drives the document-emission flow of the main window by finding Swing components through Apoio,
 * by field name or button text. emitir opens the emission chooser from the toolbar, picks a type
 * in its combo box, proceeds and returns the internal frame of the expected class. The template
 * test writes a new HTML file into the FTP folder and refreshes the list. It opens the file with a
 * double click and saves the editor content. After deleting the file, it checks that selecting it
 * again reports an error and leaves saving disabled.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

/** Emissão de Documento (barra de ferramentas): documentos dos modelos do FTP e abertura dos relatórios. */
public class GeracaoDocumentoTest {

    private static <T extends JInternalFrame> T emitir(TelaPrincipal tela, String tipo, Class<T> classe) throws Exception {
        Apoio.clicar(Apoio.botao(tela, "Emissao de Documento"));
        SelecionarEmissaoDocumento s = Apoio.janela(tela, SelecionarEmissaoDocumento.class);
        JComboBox<?> cbo = (JComboBox<?>) Apoio.campo(s, "cboTipoEmissao");
        // The combo selection runs through Apoio.naEdt so the Swing component is changed on the
        // event thread.
        Apoio.naEdt(() -> cbo.setSelectedItem(tipo));
        Apoio.clicar(Apoio.botao(s, "Prosseguir"));
        return Apoio.janela(tela, classe);
    }

    private static String texto(JEditorPane editor) throws Exception {
        Document d = editor.getDocument();
        // Reads the Document from offset 0 through getLength, so the waits below match the
        // rendered body text, not the raw HTML.
        return d.getText(0, d.getLength());
    }

    @Test
    void documentoDeModeloDoFtpAtualizaAbreESalva() throws Exception {
        TelaPrincipal tela = Apoio.entrar();
        GeracaoDocumento doc = emitir(tela, "Geração de Documento", GeracaoDocumento.class);
        Apoio.clicar(Apoio.botao(doc, "Modelos"));
        GeracaoExplorerModelos exp = Apoio.janela(tela, GeracaoExplorerModelos.class);
        JList<?> lista = (JList<?>) Apoio.campo(exp, "lista");
        DefaultListModel<?> modelos = (DefaultListModel<?>) Apoio.campo(exp, "model");
        Apoio.esperar(lista::isEnabled);

        // Um modelo posto no FTP depois de a lista abrir aparece com "Atualizar Lista".
        String nome = "Modelo " + Apoio.unico() + ".html", frase = "Texto do modelo " + nome;
        File novo = new File(Apoio.FTP, "modelos/" + nome);
        // The name carries the Apoio.unico() tag, so it cannot already be listed; this makes the
        // refresh the only way it can appear.
        assertFalse(Apoio.naEdt(() -> modelos.contains(nome)));
        Files.writeString(novo.toPath(), "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
                + "</head><body><p>" + frase + "</p></body></html>");
        try {
            Apoio.clicar(Apoio.botao(exp, "Atualizar Lista"));
            Apoio.esperar(() -> modelos.contains(nome));
            Apoio.naEdt(() -> {
                lista.setSelectedValue(nome, true);
                // A click count of 2 at point (5,5) makes this a double click on the list, which
                // should load the selected template into the document frame.
                lista.dispatchEvent(new MouseEvent(lista, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
            });
            JEditorPane editor = (JEditorPane) Apoio.campo(doc, "editorDocumento");
            Apoio.esperar(() -> texto(editor).contains(frase));

            File saida = File.createTempFile("documento", ".html");
            Apoio.clicar(Apoio.campo(doc, "btnSalvar"));
            Apoio.escolherArquivo(saida);
            assertTrue(Apoio.dialogo().contains(saida.getAbsolutePath()));
            assertTrue(Files.readString(saida.toPath()).contains(frase));
            saida.delete();
        } finally {
            // The finally block removes the template even if a step fails; the error check below
            // also needs the file to be gone.
            novo.delete();
        }

        // Um modelo que já não está no FTP dá erro e não deixa salvar.
        Apoio.naEdt(() -> doc.selecionarModeloDocumento(nome));
        assertTrue(Apoio.dialogo().contains("Não foi possível baixar o modelo"));
        assertFalse(((AbstractButton) Apoio.campo(doc, "btnSalvar")).isEnabled());
    }

    @Test
    void emissaoDeRelatorioAbreGeracaoRelatorio() throws Exception {
        TelaPrincipal tela = Apoio.entrar();
        emitir(tela, "Emissão de Relatório", GeracaoRelatorio.class);
    }
}

/*
 * Checks the support-table windows, backup and restore, synchronisation and the About window, each
 * opened by class name through TelaPrincipal.abrirFrameInterno and found with Apoio.janela. The
 * backup test takes a snapshot of chosen rows and every table's row count with resumo, exports,
 * alters data and restores. It then compares snapshots, including after a failed restore from a
 * truncated file followed by a full one. There is no per-test cleanup: the table loop disposes its
 * own windows.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tabelas de apoio, cópia de segurança, sincronismo e "Sobre o Sistema". */
public class SistemaTabelasTest {

    /**
     * Main screen, assigned once by the static login below and used to open every window.
     */
    static TelaPrincipal tela;

    @BeforeAll
    static void entrar() throws Exception { tela = Apoio.entrar(); }

    @Test
    void cadaTabelaListaEFiltra() throws Exception {
        // Each name both opens the frame and is loaded with Class.forName, so it must name a
        // JInternalFrame subclass in the default package.
        for (String classe : new String[] {"TabelasSociedadesECAD", "TabelasTipoColetivoECAD", "TabelasGenerosECAD", "TabelasCategoriaAutoralConexaECAD",
                "TabelasSelosDistribuicao", "TabelasGenerosDistribuicao", "TabelasIdiomasDistribuicao"}) {
            tela.abrirFrameInterno(classe);
            javax.swing.JInternalFrame f = Apoio.janela(tela, Class.forName(classe).asSubclass(javax.swing.JInternalFrame.class));
            JTable t = (JTable) Apoio.campo(f, "tabela");
            // More than one row is required because row 1 supplies the search term.
            Apoio.esperar(() -> t.getRowCount() > 1);
            // The term comes from column 1 for selos and from column 0 for the other tables.
            int coluna = classe.equals("TabelasSelosDistribuicao") ? 1 : 0;
            String termo = String.valueOf(t.getValueAt(1, coluna));
            Apoio.digitar(f, "txtBusca", termo);
            Apoio.clicar(Apoio.botao(f, "Pesquisar"));
            // Waits until there is at least one row and lblTotal ends with ": " plus the row
            // count, for example ": 3" for three rows.
            Apoio.esperar(() -> t.getRowCount() >= 1 && ((JLabel) Apoio.campo(f, "lblTotal")).getText().endsWith(": " + t.getRowCount()));
            // Every row, with its columns joined by '|', must contain the term regardless of case.
            for (int i = 0; i < t.getRowCount(); i++) {
                StringBuilder linha = new StringBuilder();
                for (int j = 0; j < t.getColumnCount(); j++) linha.append(t.getValueAt(i, j)).append('|');
                assertTrue(linha.toString().toUpperCase().contains(termo.toUpperCase()), classe);
            }
            // Disposed before the next class, so the lookup by class finds only the new window.
            Apoio.naEdt(f::dispose);
        }
    }

    @Test
    void selosAdicionaEmMaiusculasERemove() throws Exception {
        // Lower case on purpose: the stored name is expected in upper case.
        String nome = "selo teste " + Apoio.unico();
        tela.abrirFrameInterno("TabelasSelosDistribuicao");
        TabelasSelosDistribuicao f = Apoio.janela(tela, TabelasSelosDistribuicao.class);
        Apoio.clicar(Apoio.campo(f, "btnAdicionar"));
        Apoio.dialogo(JOptionPane.OK_OPTION, nome);
        assertEquals("Selo adicionado com sucesso!", Apoio.dialogo());
        // BINARY forces an exact-case comparison, so a count of 1 proves the name was stored
        // upper-cased.
        assertEquals(1L, Apoio.valor("SELECT COUNT(*) FROM tbldistribuicao_selos WHERE selos_distribuicao = BINARY ?", nome.toUpperCase()));
        JTable t = (JTable) Apoio.campo(f, "tabela");
        // Selects the row whose column 1 equals the upper-cased name.
        Apoio.naEdt(() -> { for (int i = 0; i < t.getRowCount(); i++) if (nome.toUpperCase().equals(t.getValueAt(i, 1))) t.setRowSelectionInterval(i, i); });
        Apoio.clicar(Apoio.campo(f, "btnExcluir"));
        // The confirmation text must name the selo about to be removed.
        assertTrue(Apoio.dialogo(JOptionPane.YES_OPTION).contains(nome.toUpperCase()));
        assertEquals("Registro removido com sucesso!", Apoio.dialogo());
        assertEquals(0L, Apoio.valor("SELECT COUNT(*) FROM tbldistribuicao_selos WHERE selos_distribuicao = ?", nome));
    }

    /** Quebras de linha, um ';' no fim de linha e barras invertidas: o INSERT do backup tem de ficar numa linha só. */
    static final String OBSERVACAO = "linha um\nlinha dois;\r\nfim C:\\musicas\\novo";

    @Test
    void backupERestauracaoDevolvemOsDados() throws Exception {
        String nome = "TITULAR BACKUP " + Apoio.unico();
        // The observation holds line breaks, a ';' at the end of a line and backslashes, and must
        // survive a round trip.
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa, data_nascimento, is_interprete, is_autor, observacao) VALUES (?, ?, 'Física', '01/02/1980', 1, 0, ?)", Apoio.unico(), nome, OBSERVACAO);
        Apoio.executar("INSERT INTO tbldistribuicoes (nome_distribuicao, varios_artistas, instrumental, data_lancamento, ano_copyright) VALUES (?, 1, 0, '2026-03-04', 2026)", nome);
        // A percentage of 33.33 checks that decimal values come back unchanged.
        Apoio.executar("INSERT INTO tblobras_autores (id_obra, id_titular, porcentagem) VALUES (0, 0, 33.33)");
        // Snapshot taken before export; every restore must reproduce it exactly.
        String antes = resumo();
        File arquivo = File.createTempFile("BACKUP_", ".sbkp");
        CopiaSeguranca f = abrir();
        Apoio.clicar(Apoio.campo(f, "btnExportar"));
        Apoio.escolherArquivo(arquivo);
        JTextArea log = (JTextArea) Apoio.campo(f, "txtLog");
        Apoio.esperar(() -> log.getText().contains("SUCESSO: Backup gerado"));

        // Changed after the backup, so only a real restore brings the original name back.
        Apoio.executar("UPDATE tbltitulares SET nome_completo = 'ALTERADO' WHERE nome_completo = ?", nome);
        restaurar(f, arquivo);
        Apoio.esperar(() -> log.getText().contains("SUCESSO: Banco de dados restaurado"));
        assertEquals(antes, resumo());
        assertEquals(OBSERVACAO, Apoio.valor("SELECT observacao FROM tbltitulares WHERE nome_completo = ?", nome));

        File cortado = File.createTempFile("BACKUP_", ".sbkp");
        // The truncated copy is the full backup minus its last 5 bytes.
        Files.write(cortado.toPath(), Arrays.copyOf(Files.readAllBytes(arquivo.toPath()), (int) arquivo.length() - 5));
        AbstractButton importar = (AbstractButton) Apoio.campo(f, "btnImportar");
        // Waits for the import button to be enabled again before the next import.
        Apoio.esperar(importar::isEnabled);
        restaurar(f, cortado);
        // A failed import must re-enable the button and log ERRO FATAL, along with the warning
        // that tables already recreated stay as they are.
        Apoio.esperar(() -> importar.isEnabled() && log.getText().contains("ERRO FATAL"));
        assertTrue(log.getText().contains("As tabelas já recriadas não podem ser revertidas"));
        // Restoring the full file again must bring the snapshot back after the partial failure.
        restaurar(f, arquivo);
        Apoio.esperar(() -> log.getText().contains("SUCESSO: Banco de dados restaurado"));
        assertEquals(antes, resumo());
        arquivo.delete();
        cortado.delete();
    }

    private static void restaurar(CopiaSeguranca f, File arquivo) throws Exception {
        Apoio.clicar(Apoio.campo(f, "btnImportar"));
        Apoio.escolherArquivo(arquivo);
        // Each restore is confirmed with YES, and the prompt must warn that all data will be
        // erased.
        assertTrue(Apoio.dialogo(JOptionPane.YES_OPTION).contains("apagar TODOS os dados"));
    }

    private static CopiaSeguranca abrir() throws Exception {
        tela.abrirFrameInterno("CopiaSeguranca");
        return Apoio.janela(tela, CopiaSeguranca.class);
    }

    /** As linhas que o backup deve devolver intactas: titular com data e flags, distribuição com flags e datas, percentuais, e a contagem de cada tabela. */
    private static String resumo() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Table names are collected first because the same Statement runs every query: per JDBC, a
        // new query closes the previous ResultSet.
        try (var c = Apoio.banco(); var st = c.createStatement()) {
            var rs = st.executeQuery("SELECT (SELECT GROUP_CONCAT(CONCAT_WS('|', id_titular, nome_completo, data_nascimento, is_interprete, is_autor, data_cadastro) ORDER BY id_titular) FROM tbltitulares),"
                    + "(SELECT GROUP_CONCAT(CONCAT_WS('|', id, nome_distribuicao, varios_artistas, instrumental, data_lancamento, ano_copyright, data_cadastro) ORDER BY id) FROM tbldistribuicoes),"
                    + "(SELECT GROUP_CONCAT(porcentagem ORDER BY 1) FROM tblobras_autores)");
            rs.next();
            // The three concatenated columns are appended; a null concatenation appears as "null".
            for (int i = 1; i <= 3; i++) sb.append(rs.getString(i)).append('\n');
            var tabelas = new java.util.ArrayList<String>();
            rs = st.executeQuery("SHOW TABLES");
            while (rs.next()) tabelas.add(rs.getString(1));
            // Backticks quote each name listed by SHOW TABLES.
            for (String t : tabelas) { rs = st.executeQuery("SELECT COUNT(*) FROM `" + t + "`"); rs.next(); sb.append(t).append('=').append(rs.getLong(1)).append('\n'); }
        }
        return sb.toString();
    }

    @Test
    void sincronismoVerificaCadaTabela() throws Exception {
        tela.abrirFrameInterno("SincronismoSistema");
        SincronismoSistema f = Apoio.janela(tela, SincronismoSistema.class);
        Apoio.clicar(Apoio.campo(f, "btnIniciar"));
        assertTrue(Apoio.dialogo(JOptionPane.YES_OPTION).contains("sincronismo"));
        // The second dialog must be the completion message.
        assertEquals("Sincronismo finalizado!", Apoio.dialogo());
        String log = ((JTextArea) Apoio.campo(f, "txtLog")).getText();
        // The log must hold an "OK -> " line for each of these five tables and no ERRO.
        for (Object tabela : new String[] {"tbltitulares", "tblobras", "tblfonogramas", "tbldistribuicoes", "tblcontratos"}) assertTrue(log.contains("OK -> " + tabela));
        assertFalse(log.contains("ERRO"));
    }

    @Test
    void sobreMostraAVersaoDoParametrosIni() throws Exception {
        tela.abrirFrameInterno("SobreSistema");
        SobreSistema f = Apoio.janela(tela, SobreSistema.class);
        assertTrue(Apoio.todos(f.getContentPane()).stream().anyMatch(c -> c instanceof JLabel l && "Versão 1.2.80.1".equals(l.getText())));
    }
}

/*
 * Drives the distribution and contract screens end to end through the main window. Helpers insert
 * obras, fonogramas, coletivos and distribuições straight into the database and write cover and
 * attachment files under the Apoio.FTP folder. Each test then opens a window, types, clicks and
 * picks rows in seletor windows, and answers the dialogs. It checks both the text on screen and
 * the rows and files that saving left behind. Names carry the Apoio.unico() suffix, and lookups by
 * title, ISRC or name rely on it to find this test's row. A fonograma needs its titular first, and
 * a distribuição needs its fonogramas.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/** Distribuições (nova, consulta, ficha) e contrato (edição, anexo, rescisão), pelos botões e seletores do programa. */
public class DistribuicoesContratosTest {

    /** Um fonograma de uma obra nova, interpretado pelo titular dado; devolve o id. */
    static int fonograma(String titulo, String isrc, int interprete) throws Exception {
        // The obra goes in first because the fonograma row needs its id; the title is then the
        // lookup key, so it must not match an older row.
        Apoio.executar("INSERT INTO tblobras (codigo_obra, titulo, situacao) VALUES (?, ?, 'ATIVA')", Apoio.unico(), titulo);
        Object obra = Apoio.valor("SELECT id FROM tblobras WHERE titulo = ?", titulo);
        // Links the fonograma to that obra and to the given titular as main interpreter; its ISRC
        // is the key used to read the id back.
        Apoio.executar("INSERT INTO tblfonogramas (codigo_fonograma, isrc, id_obra_musical, id_interprete_principal, situacao) VALUES (?,?,?,?, 'ATIVO')", Apoio.unico(), isrc, obra, interprete);
        return ((Number) Apoio.valor("SELECT id_fonograma FROM tblfonogramas WHERE isrc = ?", isrc)).intValue();
    }

    /**
     * Inserts a coletivo of type Banda and returns its id, found again by name.
     */
    static int coletivo(String nome) throws Exception {
        Apoio.executar("INSERT INTO tblcoletivos (codigo, nome_coletivo, tipo_coletivo) VALUES (?,?, 'Banda')", Apoio.unico(), nome);
        return ((Number) Apoio.valor("SELECT id_coletivo FROM tblcoletivos WHERE nome_coletivo = ?", nome)).intValue();
    }

    /** Abre o seletor pelo botão, pesquisa o termo (marcando antes o rádio, se dado) e escolhe a única linha. */
    static void escolher(TelaPrincipal tela, Object botao, Class<? extends JInternalFrame> tipo, String radio, String termo) throws Exception {
        Apoio.clicar(botao);
        JInternalFrame b = Apoio.janela(tela, tipo);
        AbstractButton pesquisar = (AbstractButton) Apoio.campo(b, "btnPesquisar");
        // Waits until Pesquisar is enabled before touching the seletor's form.
        Apoio.esperar(pesquisar::isEnabled);
        if (radio != null) ColetivosContratosTest.marcar(b, radio);
        Apoio.digitar(b, "txtBusca", termo);
        Apoio.clicar(pesquisar);
        JTable t = (JTable) Apoio.campo(b, "tabela");
        // Pesquisar must be enabled again and the list must hold exactly one row, so the double
        // click hits the searched record; a term that matches two rows never satisfies this wait.
        Apoio.esperar(() -> pesquisar.isEnabled() && t.getRowCount() == 1);
        Apoio.duploClique(t, 0);
        // The seletor hides once it has handed the choice back, so the caller can read the filled
        // fields right after.
        Apoio.esperar(() -> !b.isVisible());
    }

    /** Faixa pela busca de fonograma, com áudio e um crédito, gravada com o botão Gravar. */
    static void faixa(TelaPrincipal tela, JInternalFrame f, String isrc, File audio, String credito) throws Exception {
        // The fonograma is found by ISRC and becomes the source of the track.
        escolher(tela, Apoio.campo(f, "btnBuscaFonograma"), DistribuicaoBuscaFonograma.class, null, isrc);
        Apoio.clicar(Apoio.campo(f, "btnSelecionarAudio"));
        Apoio.escolherArquivo(audio);
        Apoio.clicar(Apoio.campo(f, "btnAddCredito"));
        DefaultTableModel m = (DefaultTableModel) Apoio.campo(f, "modelCreditosFaixa");
        JTable t = (JTable) Apoio.campo(f, "tblCreditosFaixa");
        // o nome fica na célula ainda em edição (sem Enter) ao clicar em Gravar
        Apoio.naEdt(() -> { m.setValueAt("Produtor", m.getRowCount() - 1, 0); t.editCellAt(m.getRowCount() - 1, 1); ((JTextComponent) t.getEditorComponent()).setText(credito); });
        Apoio.clicar(Apoio.campo(f, "btnAddFaixa"));
    }

    /**
     * A temporary file with known text, later compared with the copy that saving puts in the FTP
     * folder.
     */
    static File arquivo(String sufixo, String conteudo) throws Exception {
        File a = File.createTempFile("teste", sufixo);
        Files.writeString(a.toPath(), conteudo);
        return a;
    }

    /**
     * An all-black 30x30 RGB image saved as JPEG for use as a cover; afterwards only its existence
     * on the FTP is checked.
     */
    static File capa() throws Exception {
        File a = File.createTempFile("capa", ".jpg");
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", a);
        return a;
    }

    /**
     * Resolves a path stored in the database against the Apoio.FTP folder; java.io.File makes a
     * leading slash in the child relative to the parent, so "/distribuicao/x.jpg" lands inside it.
     */
    static File noFtp(String caminho) { return new File(Apoio.FTP, caminho); }

    @Test
    void novaDistribuicaoComArtistaFaixaCreditoECapa() throws Exception {
        String u = Apoio.unico();
        int titular = ColetivosContratosTest.titular("CANTORA " + u, "Física", "1");
        int banda = coletivo("BANDA " + u);
        int fono = fonograma("CANCAO " + u, "BRX" + u, titular);
        TelaPrincipal tela = Apoio.entrar();
        JInternalFrame f = ColetivosContratosTest.abrir(tela, "NovaDistribuicao");
        // Waits for the selo combo to be filled before the first save.
        Apoio.esperar(() -> ((JComboBox<?>) Apoio.campo(f, "cboSeloProducao")).getItemCount() > 0);
        // A blank form must be refused with the Nome/UPC/Artista message.
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        assertEquals("Preencha Nome, UPC e Artista na aba Distribuição.", Apoio.dialogo());

        // Typed in lower case; the database query below looks for ALBUM, so saving stores the name
        // upper-cased.
        Apoio.digitar(f, "txtNomeDistribuicao", "album " + u);
        JComboBox<?> instrumental = instrumental(f);
        Apoio.naEdt(() -> instrumental.setSelectedItem("Sim"));
        Apoio.digitar(f, "txtUpc", "UPC" + u);
        // The artist is picked twice, first a titular and then, with radColetivo, the banda; the
        // second pick must replace the first, as the saved id_artista with tipo_artista_origem
        // Coletivo shows.
        escolher(tela, Apoio.campo(f, "btnBuscaArtista"), DistribuicaoBuscaTitularColetivo.class, null, "CANTORA " + u);
        assertEquals("CANTORA " + u, Apoio.texto(f, "txtArtistaPrincipal"));
        escolher(tela, Apoio.campo(f, "btnBuscaArtista"), DistribuicaoBuscaTitularColetivo.class, "radColetivo", "BANDA " + u);
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        // With the header complete, the next missing piece is a track.
        assertEquals("Adicione ao menos uma faixa.", Apoio.dialogo());

        // Adding a track before choosing a fonograma is refused.
        Apoio.clicar(Apoio.campo(f, "btnAddFaixa"));
        assertEquals("Selecione um fonograma através do botão de busca.", Apoio.dialogo());
        faixa(tela, f, "BRX" + u, arquivo(".mp3", "audio " + u), "PRODUTOR " + u);
        Apoio.clicar(Apoio.campo(f, "btnSelecionarCapa"));
        Apoio.escolherArquivo(capa());
        // Month 13 fails the dd/MM/aaaa check before anything is saved.
        Apoio.digitar(f, "txtDataLancamento", "15/13/2025");
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        assertEquals("Data inválida. Informe no formato dd/MM/aaaa.", Apoio.dialogo());
        // 01/02/2025 is the first of February, and it is stored as 2025-02-01 in the query below.
        Apoio.digitar(f, "txtDataLancamento", "01/02/2025");
        Apoio.digitar(f, "txtUpc", "UPC" + u + "0".repeat(50)); // longo demais para o banco: o erro vem depois do envio dos arquivos
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        assertFalse(((AbstractButton) Apoio.campo(f, "btnCancelar")).isEnabled()); // durante a gravação, Cancelar não limpa o formulário
        // The database error comes back as a dialog starting with "Erro: ". The form keeps its
        // data, so restoring the UPC and saving again succeeds without re-entering the rest.
        assertTrue(Apoio.dialogo().startsWith("Erro: "));
        Apoio.digitar(f, "txtUpc", "UPC" + u);
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        assertEquals("Salvo com sucesso!", Apoio.dialogo());

        // Finds the saved row by the upper-cased name and the converted date.
        Object id = Apoio.valor("SELECT id FROM tbldistribuicoes WHERE nome_distribuicao = ? AND data_lancamento = '2025-02-01'", "ALBUM " + u);
        assertEquals(banda, ((Number) Apoio.valor("SELECT id_artista FROM tbldistribuicoes WHERE id = ? AND tipo_artista_origem = 'Coletivo' AND instrumental = 1", id)).intValue());
        // The track takes the obra title of its fonograma and number 1.
        assertEquals(fono, ((Number) Apoio.valor("SELECT id_fonograma_origem FROM tbldistribuicao_faixas WHERE id_distribuicao = ? AND titulo_faixa = ? AND numero_faixa = 1", id, "CANCAO " + u)).intValue());
        assertEquals("PRODUTOR " + u, Apoio.valor("SELECT m.nome FROM tbldistribuicao_faixas_metadados m JOIN tbldistribuicao_faixas f ON f.id_faixa = m.id_faixa WHERE f.id_distribuicao = ?", id));
        // The audio was copied to the FTP folder at the stored path with its content unchanged.
        assertEquals("audio " + u, Files.readString(noFtp((String) Apoio.valor("SELECT caminho_audio FROM tbldistribuicao_faixas WHERE id_distribuicao = ?", id)).toPath()));
        assertTrue(noFtp((String) Apoio.valor("SELECT caminho_artwork FROM tbldistribuicoes WHERE id = ?", id)).isFile());
    }

    /** O combo "Instrumental?" da janela, à vista na aba Distribuição. */
    static JComboBox<?> instrumental(JInternalFrame f) throws Exception {
        JComboBox<?> c = (JComboBox<?>) Apoio.campo(f, "cboInstrumental");
        // Returns only once the combo is on screen, so callers set or read it on the displayed
        // tab.
        Apoio.esperar(c::isShowing);
        return c;
    }

    /** Uma distribuição (EP, Enviada, instrumental) do titular dado, com capa no FTP e as faixas dos fonogramas dados; devolve o id. */
    static int distribuicao(String nome, int artista, int... fonogramas) throws Exception {
        // The cover path comes from the name with spaces turned into underscores: "DISCO 7" gives
        // /distribuicao/ART_DISCO_7.jpg.
        String capa = "/distribuicao/ART_" + nome.replace(' ', '_') + ".jpg";
        // Writes a real 20x20 JPEG at that path so the screens that load the cover find a file.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "jpg", noFtp(capa));
        // Fixed values are EP, Enviada, instrumental = 1, artist of type Titular, and selo de
        // produção SELO PRÓPRIO; the tests filter and assert against them.
        Apoio.executar("INSERT INTO tbldistribuicoes (codigo_distribuicao, nome_distribuicao, codigo_upc, tipo_distribuicao, situacao, id_artista, tipo_artista_origem, genero_primario, genero_secundario, idioma, instrumental, selo_copyright, ano_copyright, selo_producao, ano_producao, caminho_artwork) "
                + "VALUES (?,?,?, 'EP', 'Enviada', ?, 'Titular', 'MPB', 'MPB', 'Português', 1, 'INDEPENDENTE', 2024, 'SELO PRÓPRIO', 2025, ?)", Apoio.unico(), nome, "U" + Apoio.unico(), artista, capa);
        int id = ((Number) Apoio.valor("SELECT id FROM tbldistribuicoes WHERE nome_distribuicao = ?", nome)).intValue();
        // Tracks are numbered from 1 in argument order and titled "FAIXA n" plus the name, and all
        // share one audio path. With no fonogramas the distribution has no tracks.
        for (int i = 0; i < fonogramas.length; i++)
            Apoio.executar("INSERT INTO tbldistribuicao_faixas (id_distribuicao, numero_faixa, id_fonograma_origem, titulo_faixa, isrc, caminho_audio) VALUES (?,?,?,?,?, '/distribuicao/x.mp3')",
                    id, i + 1, fonogramas[i], "FAIXA " + (i + 1) + " " + nome, "ISRC" + fonogramas[i]);
        return id;
    }

    /** Consulta de Distribuições pelo nome do artista; espera a linha única da distribuição. */
    static JTable consultar(JInternalFrame c, String artista) throws Exception {
        // Switches the search to the artist field before searching.
        ColetivosContratosTest.marcar(c, "rdoArtista");
        ColetivosContratosTest.buscar(c, artista);
        JTable t = (JTable) Apoio.campo(c, "tabela");
        Apoio.esperar(() -> t.getRowCount() == 1);
        return t;
    }

    @Test
    void consultaDistribuicoesFiltraMostraCapaEAbreFicha() throws Exception {
        String u = Apoio.unico();
        int artista = ColetivosContratosTest.titular("INTERPRETE " + u, "Física", "1");
        distribuicao("DISCO " + u, artista, fonograma("SOM " + u, "BRC" + u, artista));
        TelaPrincipal tela = Apoio.entrar();
        JInternalFrame c = ColetivosContratosTest.abrir(tela, "ConsultaDistribuicoes");
        JComboBox<?> tipo = (JComboBox<?>) Apoio.campo(c, "cboTipo"), situacao = (JComboBox<?>) Apoio.campo(c, "cboSituacao");
        // Both filter combos must hold more than one item before they are used.
        Apoio.esperar(() -> tipo.getItemCount() > 1 && situacao.getItemCount() > 1);
        JTable t = consultar(c, "INTERPRETE " + u);
        // The filters react to the selection alone. Single hides this EP, Retirada hides this
        // Enviada one, and Enviada brings it back.
        Apoio.naEdt(() -> tipo.setSelectedItem("Single"));
        Apoio.esperar(() -> t.getRowCount() == 0);
        Apoio.naEdt(() -> tipo.setSelectedItem("EP"));
        Apoio.naEdt(() -> situacao.setSelectedItem("Retirada"));
        Apoio.esperar(() -> t.getRowCount() == 0);
        Apoio.naEdt(() -> situacao.setSelectedItem("Enviada"));
        Apoio.esperar(() -> t.getRowCount() == 1);

        // Selecting the row fills the detail panel with one track and the selo de produção
        // inserted by distribuicao.
        Apoio.naEdt(() -> t.setRowSelectionInterval(0, 0));
        assertEquals("1", Apoio.texto(c, "txtDetQtdFaixas"));
        assertEquals("SELO PRÓPRIO", Apoio.texto(c, "txtDetSeloP"));
        JLabel capa = (JLabel) Apoio.campo(c, "lblPreviewCapa");
        // The cover preview fills in later, so the test waits for the icon.
        Apoio.esperar(() -> capa.getIcon() != null);
        Apoio.duploClique(t, 0);
        JInternalFrame v = Apoio.janela(tela, VisualizarDistribuicao.class);
        Apoio.esperar(() -> ("DISCO " + u).equals(Apoio.texto(v, "txtNomeDistribuicao")));
    }

    @Test
    void visualizarDistribuicaoEditaFaixasEExclui() throws Exception {
        String u = Apoio.unico();
        int artista = ColetivosContratosTest.titular("DONO " + u, "Física", "1");
        // Two fonogramas go into the distribution; the third stays out and is added as a new track
        // later.
        int f1 = fonograma("PRIMEIRA " + u, "BRV1" + u, artista), f2 = fonograma("SEGUNDA " + u, "BRV2" + u, artista);
        fonograma("TERCEIRA " + u, "BRV3" + u, artista);
        int novo = ColetivosContratosTest.titular("NOVO DONO " + u, "Física", "2");
        int id = distribuicao("FICHA " + u, artista, f1, f2);
        // genero_secundario is cleared so the end of the test can check that saving keeps it null.
        Apoio.executar("UPDATE tbldistribuicoes SET genero_secundario = NULL WHERE id = ?", id);
        TelaPrincipal tela = Apoio.entrar();
        JInternalFrame c = ColetivosContratosTest.abrir(tela, "ConsultaDistribuicoes");
        JTable lista = consultar(c, "DONO " + u);
        Apoio.duploClique(lista, 0);
        JInternalFrame v = Apoio.janela(tela, VisualizarDistribuicao.class);
        JTable faixas = (JTable) Apoio.campo(v, "tblFaixas");
        Apoio.esperar(() -> faixas.getRowCount() == 2);
        JComboBox<?> instrumental = instrumental(v);
        // The stored instrumental = 1 shows as Sim.
        assertEquals("Sim", instrumental.getSelectedItem());

        // Editar unlocks the form, and all the changes below are saved together.
        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        Apoio.naEdt(() -> instrumental.setSelectedItem("Não"));
        escolher(tela, Apoio.campo(v, "btnBuscaArtista"), DistribuicaoBuscaTitularColetivo.class, null, "NOVO DONO " + u);
        // With the second track selected, the added credit belongs to it; row 0 of the credits
        // model is that new row, since this track had no credits.
        Apoio.naEdt(() -> faixas.setRowSelectionInterval(1, 1));
        Apoio.clicar(Apoio.campo(v, "btnAddCredito"));
        DefaultTableModel m = (DefaultTableModel) Apoio.campo(v, "modelCreditosFaixa");
        Apoio.naEdt(() -> { m.setValueAt("Mixagem", 0, 0); m.setValueAt("MIXER " + u, 0, 1); });
        // btnAddFaixa writes the credit into the selected track.
        Apoio.clicar(Apoio.campo(v, "btnAddFaixa"));
        Apoio.naEdt(() -> faixas.setRowSelectionInterval(0, 0));
        // Removing the first track renumbers the rest, so FAIXA 2 becomes number 1, as the queries
        // below check.
        Apoio.clicar(Apoio.campo(v, "btnRemoverFaixa"));
        // The third fonograma is added as track 2, with its own audio and credit.
        faixa(tela, v, "BRV3" + u, arquivo(".mp3", "nova " + u), "PROD " + u);
        Apoio.clicar(Apoio.campo(v, "btnSelecionarCapa"));
        Apoio.escolherArquivo(capa());
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Atualizado com sucesso!", Apoio.dialogo());

        assertEquals(novo, ((Number) Apoio.valor("SELECT id_artista FROM tbldistribuicoes WHERE id = ? AND instrumental = 0", id)).intValue());
        assertEquals("FAIXA 2 FICHA " + u, Apoio.valor("SELECT titulo_faixa FROM tbldistribuicao_faixas WHERE id_distribuicao = ? AND numero_faixa = 1", id));
        assertEquals("MIXER " + u, Apoio.valor("SELECT m.nome FROM tbldistribuicao_faixas_metadados m JOIN tbldistribuicao_faixas f ON f.id_faixa = m.id_faixa WHERE f.id_distribuicao = ? AND f.numero_faixa = 1", id));
        String audio = (String) Apoio.valor("SELECT caminho_audio FROM tbldistribuicao_faixas WHERE id_distribuicao = ? AND numero_faixa = 2 AND titulo_faixa = ?", id, "TERCEIRA " + u);
        assertEquals("nova " + u, Files.readString(noFtp(audio).toPath()));
        assertEquals("PROD " + u, Apoio.valor("SELECT m.nome FROM tbldistribuicao_faixas_metadados m JOIN tbldistribuicao_faixas f ON f.id_faixa = m.id_faixa WHERE f.id_distribuicao = ? AND f.numero_faixa = 2", id));
        assertEquals(2L, ((Number) Apoio.valor("SELECT COUNT(*) FROM tbldistribuicao_faixas WHERE id_distribuicao = ?", id)).longValue());
        String capa = (String) Apoio.valor("SELECT caminho_artwork FROM tbldistribuicoes WHERE id = ?", id);
        // The new cover is stored under a new name, no longer the ART_FICHA one.
        assertTrue(noFtp(capa).isFile() && !capa.contains("FICHA"), capa);
        assertNull(Apoio.valor("SELECT genero_secundario FROM tbldistribuicoes WHERE id = ?", id));
        // Salvar de novo não reenvia a capa já enviada
        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        Apoio.digitar(v, "txtDataLancamento", "15/13/2025");
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Data inválida. Informe no formato dd/MM/aaaa.", Apoio.dialogo());
        // A blank release date is accepted.
        Apoio.digitar(v, "txtDataLancamento", "");
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Atualizado com sucesso!", Apoio.dialogo());
        // The cover path is unchanged after the second save.
        assertEquals(capa, Apoio.valor("SELECT caminho_artwork FROM tbldistribuicoes WHERE id = ?", id));
        // The consulta, still open, now finds the distribution under the new artist; column 7 must
        // read 2, the same number of tracks counted above.
        JTable nova = consultar(c, "NOVO DONO " + u);
        assertEquals(2, nova.getValueAt(0, 7));

        // Deleting needs a Yes answer; it also refreshes the open list, which becomes empty.
        Apoio.clicar(Apoio.campo(v, "btnExcluir"));
        Apoio.dialogo(JOptionPane.YES_OPTION);
        Apoio.esperar(() -> nova.getRowCount() == 0);
        assertNull(Apoio.valor("SELECT id FROM tbldistribuicoes WHERE id = ?", id));
    }

    /** Espera o VisualizadorPDF baixar o arquivo do FTP e devolve o seu conteúdo (fecha o aviso se a máquina não tem leitor de PDF). */
    static String pdfBaixado(TelaPrincipal tela) throws Exception {
        VisualizadorPDF p = Apoio.janela(tela, VisualizadorPDF.class);
        Apoio.esperar(() -> Apoio.campo(p, "arquivoBaixado") != null); // visto na EDT: o aviso, se houver, já está aberto
        // Any showing dialog that holds a JOptionPane is answered through Apoio.dialogo() before
        // the file is read.
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof javax.swing.JDialog && w.isShowing() && Apoio.todos((java.awt.Container) w).stream().anyMatch(x -> x instanceof JOptionPane)) Apoio.dialogo();
        // The downloaded file is read as text, which works because the fixtures write plain text
        // after a %PDF header.
        String s = Files.readString(((File) Apoio.campo(p, "arquivoBaixado")).toPath());
        // The viewer is closed on the EDT before returning.
        Apoio.naEdt(p::dispose);
        return s;
    }

    @Test
    void visualizarContratoEditaDatasVeAnexoERescinde() throws Exception {
        String u = Apoio.unico();
        // A Vigente contract starting 2020-01-01 with no end date, so the end field starts empty
        // on screen.
        Apoio.executar("INSERT INTO tblcontratos (codigo, objeto, situacao, data_inicio, data_termino) VALUES (?,?, 'Vigente', '2020-01-01', NULL)", "R" + u, "OBJETO " + u);
        Object id = Apoio.valor("SELECT id FROM tblcontratos WHERE codigo = ?", "R" + u);
        Apoio.executar("INSERT INTO tblcontrato_partes (id_contrato, nome, tipo_pessoa, documento, papel) VALUES (?,?, 'Física', '1', 'CONTRATANTE')", id, "PARTE " + u);
        // The attachment file goes under contratos/ in the FTP folder, named as the remote name
        // stored in tblcontrato_anexos.
        Files.writeString(noFtp("contratos/ANEXO_" + u + ".pdf").toPath(), "%PDF anexo " + u);
        Apoio.executar("INSERT INTO tblcontrato_anexos (id_contrato, nome_original, nome_remoto) VALUES (?, 'anexo.pdf', ?)", id, "ANEXO_" + u + ".pdf");
        TelaPrincipal tela = Apoio.entrar();
        JInternalFrame c = ColetivosContratosTest.abrir(tela, "ConsultaContratos");
        ColetivosContratosTest.buscar(c, "R" + u);
        JTable t = (JTable) Apoio.campo(c, "tabela");
        Apoio.esperar(() -> t.getRowCount() == 1);
        Apoio.duploClique(t, 0);
        JInternalFrame v = Apoio.janela(tela, VisualizarContrato.class);
        JTable anexos = (JTable) Apoio.campo(v, "tabelaAnexos");
        Apoio.esperar(() -> anexos.getRowCount() == 1);
        // Cancelar apaga a data digitada num contrato sem término, e a parte editada na célula é salva sem Enter
        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        Apoio.digitar(v, "txtDataTermino", "05/05/2030");
        Apoio.clicar(Apoio.campo(v, "btnCancelar"));
        // The comparison keeps only digits, so any non-digit characters left in the field do not
        // count.
        assertEquals("", Apoio.texto(v, "txtDataTermino").replaceAll("[^0-9]", ""));
        JTable partes = (JTable) Apoio.campo(v, "tabelaPartes");

        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        // Column 3 of the parts table is the papel saved below; the new value is left in the open
        // editor.
        Apoio.naEdt(() -> { partes.editCellAt(0, 3); ((JTextComponent) partes.getEditorComponent()).setText("TESTEMUNHA"); });
        // Clearing the end date lets it be recalculated from the start date.
        Apoio.digitar(v, "txtDataTermino", "");
        Apoio.digitar(v, "txtDataInicio", "01/03/2025");
        JTextComponent inicio = (JTextComponent) Apoio.campo(v, "txtDataInicio");
        // Calling focusLost on every listener runs the same handling as leaving the field; a start
        // of 01/03/2025 must give an end two years later, 01/03/2027.
        Apoio.naEdt(() -> { for (FocusListener l : inicio.getFocusListeners()) l.focusLost(new FocusEvent(inicio, FocusEvent.FOCUS_LOST)); });
        assertEquals("01/03/2027", Apoio.texto(v, "txtDataTermino"));
        Apoio.naEdt(() -> anexos.setRowSelectionInterval(0, 0));
        // Opens the selected attachment in the PDF viewer.
        Apoio.clicar(Apoio.campo(v, "btnVisualizarDoc"));
        assertEquals("%PDF anexo " + u, pdfBaixado(tela));
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Contrato salvo com sucesso!", Apoio.dialogo());
        // Stored as 2027-03-01, and the papel edit that was never committed was saved too.
        assertEquals("2027-03-01", Apoio.valor("SELECT data_termino FROM tblcontratos WHERE id = ?", id).toString());
        assertEquals("TESTEMUNHA", Apoio.valor("SELECT papel FROM tblcontrato_partes WHERE id_contrato = ?", id));

        Apoio.clicar(Apoio.campo(v, "btnRescisao"));
        ContratoRescisao r = Apoio.janela(tela, ContratoRescisao.class);
        JComboBox<?> tipo = (JComboBox<?>) Apoio.campo(r, "cboTipoRescisao");
        // Waits for the rescission types to load.
        Apoio.esperar(() -> tipo.getItemCount() > 1);
        // Confirm checks in this order: first the motive, then the signed document, then the date.
        Apoio.clicar(Apoio.campo(r, "btnConfirmar"));
        assertEquals("Por favor, descreva o motivo da rescisão.", Apoio.dialogo());
        Apoio.digitar(r, "txtMotivo", "quebra de cláusula " + u);
        Apoio.clicar(Apoio.campo(r, "btnConfirmar"));
        assertEquals("É obrigatório anexar o documento de rescisão/distrato assinado.", Apoio.dialogo());
        Apoio.clicar(Apoio.campo(r, "btnAnexar"));
        Apoio.escolherArquivo(arquivo(".pdf", "%PDF distrato " + u));
        Apoio.naEdt(() -> tipo.setSelectedItem("Judicial"));
        // Day 32 fails the date check.
        Apoio.digitar(r, "txtDataRescisao", "32/10/2025");
        Apoio.clicar(Apoio.campo(r, "btnConfirmar"));
        assertEquals("Data inválida. Informe no formato dd/MM/aaaa.", Apoio.dialogo());
        Apoio.digitar(r, "txtDataRescisao", "10/10/2025");
        Apoio.clicar(Apoio.campo(r, "btnConfirmar"));
        // A confirmation comes first; answering Yes carries out the rescission.
        Apoio.dialogo(JOptionPane.YES_OPTION);
        assertEquals("Contrato rescindido com sucesso!", Apoio.dialogo());
        assertEquals("Rescindido", Apoio.valor("SELECT situacao FROM tblcontratos WHERE id = ?", id));

        AbstractButton rescisao = (AbstractButton) Apoio.campo(v, "btnRescisao");
        // Once the contract is rescinded, the button's tooltip changes and clicking it opens the
        // rescission view.
        Apoio.esperar(() -> "Visualizar Rescisão do Contrato".equals(rescisao.getToolTipText()));
        Apoio.clicar(rescisao);
        ContratoVisualizarRescisao vr = Apoio.janela(tela, ContratoVisualizarRescisao.class);
        assertEquals("Judicial", Apoio.texto(vr, "txtTipoRescisao"));
        assertEquals("10/10/2025", Apoio.texto(vr, "txtDataRescisao"));
        // The motive is stored upper-cased.
        assertEquals("QUEBRA DE CLÁUSULA " + u, Apoio.texto(vr, "txtMotivo"));
        Apoio.clicar(Apoio.campo(vr, "btnVisualizar"));
        // The attached distrato is downloaded back from the FTP with its content unchanged.
        assertEquals("%PDF distrato " + u, pdfBaixado(tela));
    }
}
